/*
 * Checks that a file is a WAV reply in one fixed layout, reading only the first 44 bytes and
 * throwing IllegalArgumentException from require on any mismatch. Because the data size must equal
 * the length minus 44, no extra chunk can fit.
 */
package wang.chitu.mobile.lab

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Only the exact PCM16 mono 24 kHz layout with a single canonical 44-byte header is accepted.
// Extra top-level RIFF chunks fail too.
object ReplyWave {
  const val MAX_BYTES: Long = 24L * 1024L * 1024L + 44L

  fun validate(file: File) {
    val length = file.length()
    // At least one 2-byte sample must follow the header; a 47-byte file leaves a 3-byte payload
    // and fails.
    require(length in 46..MAX_BYTES && (length - 44) % 2 == 0L)
    val bytes = ByteArray(44)
    file.inputStream().use { stream ->
      var offset = 0
      while (offset < bytes.size) {
        val read = stream.read(bytes, offset, bytes.size - offset)
        // read returns -1 at end of stream, so a file shorter than the header fails here.
        require(read > 0)
        offset += read
      }
    }
    val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    fun ascii(offset: Int, count: Int) = String(bytes, offset, count, Charsets.US_ASCII)
    require(
      ascii(0, 4) == "RIFF" &&
        ascii(8, 8) == "WAVEfmt " &&
        ascii(36, 4) == "data",
    )
    require(
      header.getInt(4).toLong() == length - 8 &&
        header.getInt(16) == 16 &&
        header.getShort(20).toInt() == 1 &&
        header.getShort(22).toInt() == 1 &&
        header.getInt(24) == 24_000 &&
        header.getInt(28) == 48_000 &&
        header.getShort(32).toInt() == 2 &&
        header.getShort(34).toInt() == 16 &&
        header.getInt(40).toLong() == length - 44,
    )
  }
}

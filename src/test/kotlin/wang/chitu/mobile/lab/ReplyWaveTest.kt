/*
 * Tests ReplyWave.validate on WAV bytes built by ProductServer.wave and written to temp files.
 * Only the exact header of 16-bit mono 24 kHz PCM with one data chunk passes. Changed fields,
 * chunk ids, trailing or missing bytes, and files over MAX_BYTES throw IllegalArgumentException.
 */
package wang.chitu.mobile.lab

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertThrows
import org.junit.Test
import standin.ProductServer

class ReplyWaveTest {
  private fun check(bytes: ByteArray) = File.createTempFile("reply", ".wav").apply { deleteOnExit(); writeBytes(bytes) }.let(ReplyWave::validate)

  private fun refused(bytes: ByteArray) {
    assertThrows(IllegalArgumentException::class.java) { check(bytes) }
  }

  /**
   * Overwrites one little-endian header field at offset; short picks a 2-byte field, otherwise 4
   * bytes.
   */
  private fun with(offset: Int, value: Int, short: Boolean = false) = ProductServer.wave("ab").also {
    ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).apply { if (short) putShort(offset, value.toShort()) else putInt(offset, value) }
  }

  @Test fun onlyTheCanonicalPcm16Mono24kHeaderIsAccepted() {
    check(ProductServer.wave("ab"))
    // Each header field in turn: RIFF size, fmt size, format, channels, rate, byte rate, block align, bits, data size.
    for ((offset, value, short) in listOf(Triple(4, 1, false), Triple(16, 18, false), Triple(20, 3, true), Triple(22, 2, true), Triple(24, 16_000, false),
        Triple(28, 32_000, false), Triple(32, 4, true), Triple(34, 8, true), Triple(40, 2, false))) {
      // The expected values follow from 24 kHz, mono and 16-bit: byte rate 24,000 × 1 × 2 = 48,000
      // and block align 2. Each replacement, such as 32,000 or 4, breaks exactly one field.
      refused(with(offset, value, short))
    }
    refused(ProductServer.wave("ab").also { "RIFX".toByteArray().copyInto(it, 0) })
    // "LIST" at offset 36 replaces the data chunk id that must follow the fmt chunk.
    refused(ProductServer.wave("ab").also { "LIST".toByteArray().copyInto(it, 36) })
  }

  @Test fun anExtraChunkOddOrShortLengthsAndOversizeFilesAreRefused() {
    val wave = ProductServer.wave("ab")
    // A trailing chunk, an odd extra byte, and a file cut to 45 bytes are each refused.
    refused(wave + "LIST".toByteArray() + ByteArray(4))
    refused(wave + ByteArray(1))
    refused(wave.copyOf(45))
    val big = File.createTempFile("reply", ".wav").apply { deleteOnExit() }
    // setLength makes a file of MAX_BYTES + 2 bytes without writing them, so only the size check
    // is reached.
    java.io.RandomAccessFile(big, "rw").use { it.setLength(ReplyWave.MAX_BYTES + 2) }
    assertThrows(IllegalArgumentException::class.java) { ReplyWave.validate(big) }
  }
}

package wang.chitu.mobile.lab

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Kotlin 侧的附件解密器：AES-GCM 解密后解压 gzip，并限制解压后的大小。 */
object AttachmentDecryptor {
  private const val MAX_PLAIN = 2 * 1024 * 1024
  fun open(blob: ByteArray, key: ByteArray): ByteArray {
    // The layout is a 4-byte magic, a 12-byte nonce, then ciphertext with a 16-byte tag. The
    // minimum of 32 bytes is 16 of header plus 16 of tag. The key must be 32 bytes, for AES-256.
    require(blob.size in 32..(MAX_PLAIN + 64 * 1024) && key.size == 32) { "FORMAT" }
    require(blob.copyOfRange(0, 4).contentEquals(byteArrayOf('D'.code.toByte(), 'S'.code.toByte(), 'G'.code.toByte(), '1'.code.toByte()))) { "MAGIC" }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, blob.copyOfRange(4, 16)))
    // doFinal checks the 128-bit tag. A wrong key or an altered blob throws here, before any
    // inflation starts.
    val compressed = cipher.doFinal(blob.copyOfRange(16, blob.size))
    return try {
      GZIPInputStream(ByteArrayInputStream(compressed)).use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // The limit is checked before writing, so the output never grows past 2 MiB (2,097,152
          // bytes). This stops oversized gzip expansion.
          if (output.size() + read > MAX_PLAIN) throw IllegalArgumentException("INFLATE_LIMIT")
          output.write(buffer, 0, read)
        }
        output.toByteArray()
      }
    } finally {
      // The decrypted compressed bytes are zeroed even if inflation throws.
      compressed.fill(0)
    }
  }
}

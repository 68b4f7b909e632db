/*
 * Plain JUnit checks of four rule holders. CarrierStartQueue is checked for capacity, duplicates,
 * blanks, single settlement and owner cancel. CarrierLifetime is checked for its waiter cap and
 * close. CarrierProbeLease is checked for its acquire conditions and owner gating.
 * AttachmentDecryptor is checked for its blob format, authentication and inflate limit. seal
 * builds the blob layout the decryptor reads: a 4-byte magic, a 12-byte nonce, then AES-GCM
 * (128-bit tag) over gzip-compressed plaintext.
 */
package wang.chitu.mobile.lab

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CarrierRulesTest {
  @Test fun startQueueKeepsCapacityRejectsDuplicatesAndBlanksAndSettlesOnce() {
    val queue = CarrierStartQueue<Int>(capacity = 2)
    val outcomes = mutableListOf<CarrierStartQueue.Outcome>()
    // An empty key and a blank owner are both refused before any capacity check.
    assertFalse(queue.register("", "owner", 0) {})
    assertFalse(queue.register("a", " ", 0) {})
    assertTrue(queue.register("a", "owner", 1) { outcomes += it })
    assertFalse(queue.register("a", "owner", 2) {})
    assertTrue(queue.register("b", "other", 3) { outcomes += it })
    // Capacity 2 is filled by "a" and "b", so "c" is refused until settling "a" frees a slot.
    assertFalse(queue.register("c", "owner", 4) {})
    assertTrue(queue.settle("a", CarrierStartQueue.Outcome.STARTED))
    // A key settles once only; the second settle returns false and its FAILED outcome never
    // reaches the callback.
    assertFalse(queue.settle("a", CarrierStartQueue.Outcome.FAILED))
    assertTrue(queue.register("c", "owner", 4) { outcomes += it })
    // Only "c" belongs to "owner" and is still pending, so it alone gets CANCELLED. "b" from
    // "other" stays, which leaves size 1 and value 3.
    queue.cancelOwner("owner")
    assertEquals(listOf(CarrierStartQueue.Outcome.STARTED, CarrierStartQueue.Outcome.CANCELLED), outcomes)
    assertEquals(1, queue.size)
    assertEquals(3, queue.get("b")!!.value)
  }

  @Test fun lifetimeCapsWaitersCallsBackAtOnceWhenClosedOrMismatchedAndClosesOnce() {
    val lifetime = CarrierLifetime("id")
    var calls = 0
    // An id that does not match the lifetime's id runs the callback at once and still returns
    // true.
    assertTrue(lifetime.waitUntilStopped("other") { calls++ })
    assertEquals(1, calls)
    repeat(CarrierLifetime.MAX_WAITERS) { assertTrue(lifetime.waitUntilStopped("id") { calls++ }) }
    // Waiter number MAX_WAITERS + 1 is refused, and its callback never runs, even on close.
    assertFalse(lifetime.waitUntilStopped("id") { calls++ })
    lifetime.close()
    // The second close runs no callbacks, so the count stays at 1 + MAX_WAITERS.
    lifetime.close()
    assertEquals(1 + CarrierLifetime.MAX_WAITERS, calls)
    // After close, a matching waiter is called back immediately rather than queued.
    assertTrue(lifetime.waitUntilStopped("id") { calls++ })
    assertEquals(2 + CarrierLifetime.MAX_WAITERS, calls)
  }

  @Test fun probeLeaseAllowsOnlyItsOwnersWhileHeld() {
    val lease = CarrierProbeLease()
    assertTrue(lease.allows("anyone"))
    // Acquire is refused while the service is active, while starts are pending, with fewer than
    // two owners, or with a blank owner.
    assertFalse(lease.acquire("t", setOf("a", "b"), serviceActive = true, pendingStarts = 0))
    assertFalse(lease.acquire("t", setOf("a", "b"), serviceActive = false, pendingStarts = 1))
    assertFalse(lease.acquire("t", setOf("a"), serviceActive = false, pendingStarts = 0))
    assertFalse(lease.acquire("t", setOf("a", " "), serviceActive = false, pendingStarts = 0))
    assertTrue(lease.acquire("t", setOf("a", "b"), serviceActive = false, pendingStarts = 0))
    // A held lease refuses a different token, and release only succeeds for the token that holds
    // it.
    assertFalse(lease.acquire("u", setOf("c", "d"), serviceActive = false, pendingStarts = 0))
    assertTrue(lease.allows("a"))
    assertFalse(lease.allows("c"))
    assertFalse(lease.release("u"))
    assertTrue(lease.release("t"))
    assertTrue(lease.allows("c"))
  }

  private val key = ByteArray(32) { it.toByte() }

  private fun seal(plain: ByteArray, magic: String = "DSG1"): ByteArray {
    val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(plain) } }.toByteArray()
    val nonce = ByteArray(12) { 7 }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    return magic.toByteArray() + nonce + cipher.doFinal(gz)
  }

  @Test fun hostedCandidateRefusesBadBlobsAndKeys() {
    assertEquals("hello", String(AttachmentDecryptor.open(seal("hello".toByteArray()), key)))
    assertEquals("MAGIC", assertThrows(IllegalArgumentException::class.java) { AttachmentDecryptor.open(seal("x".toByteArray(), "DSG2"), key) }.message)
    // 31 bytes is one short of 4 + 12 + 16 = 32, the magic, nonce and tag with empty ciphertext,
    // so FORMAT is reported before any decryption.
    assertEquals("FORMAT", assertThrows(IllegalArgumentException::class.java) { AttachmentDecryptor.open(ByteArray(31), key) }.message)
    assertThrows(Exception::class.java) { AttachmentDecryptor.open(seal("hello".toByteArray()), key.copyOf().also { it[0] = 9 }) }
    // Byte 20 lies past the 16-byte magic and nonce, inside the ciphertext, so GCM authentication
    // fails.
    val altered = seal("hello".toByteArray()).also { it[20] = (it[20].toInt() xor 1).toByte() }
    assertThrows(Exception::class.java) { AttachmentDecryptor.open(altered, key) }
  }

  @Test fun hostedCandidateStopsInflatingPastTwoMebibytes() {
    // Exactly 2 MiB inflates fine; one byte more yields INFLATE_LIMIT rather than a larger array.
    assertEquals(2 * 1024 * 1024, AttachmentDecryptor.open(seal(ByteArray(2 * 1024 * 1024)), key).size)
    assertEquals("INFLATE_LIMIT", assertThrows(IllegalArgumentException::class.java) { AttachmentDecryptor.open(seal(ByteArray(2 * 1024 * 1024 + 1)), key) }.message)
  }
}

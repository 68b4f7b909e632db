package wang.chitu.mobile.lab

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArtifactFilesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val key = "ab".repeat(32)
  private fun chunk(size: Int) = Base64.encodeToString(ByteArray(size), Base64.NO_WRAP)

  @Test fun keysAndNamesMustBeSafe() {
    for (bad in listOf("AB".repeat(32), "ab".repeat(31), "../" + "a".repeat(61))) {
      assertThrows(IllegalArgumentException::class.java) { ArtifactFiles.begin(app, bad, "a.txt", "text/plain", 1) }
    }
    for (name in listOf("", " ", "a/b", "a\\b", "a\u0000b", "x".repeat(256))) {
      assertThrows(IllegalArgumentException::class.java) { ArtifactFiles.begin(app, key, name, "text/plain", 1) }
    }
    assertThrows(IllegalArgumentException::class.java) { ArtifactFiles.begin(app, key, "a", "text plain", 1) }
    assertThrows(IllegalArgumentException::class.java) { ArtifactFiles.begin(app, key, "a", "text/plain", 512L * 1024 * 1024 + 1) }
  }

  @Test fun chunksComeInOrderFullSizedAndFinishOnlyAtTheDeclaredSize() {
    assertFalse(ArtifactFiles.begin(app, key, "a.bin", "application/octet-stream", 30_000))
    assertThrows(IllegalArgumentException::class.java) { ArtifactFiles.append(app, key, 0, chunk(1000)) }
    assertThrows(IllegalArgumentException::class.java) { ArtifactFiles.append(app, key, 24_576, chunk(5_424)) }
    ArtifactFiles.append(app, key, 0, chunk(24_576))
    assertThrows(IllegalStateException::class.java) { ArtifactFiles.finish(app, key) }
    assertThrows(IllegalArgumentException::class.java) { ArtifactFiles.append(app, key, 24_576, chunk(5_000)) }
    ArtifactFiles.append(app, key, 24_576, chunk(5_424))
    ArtifactFiles.finish(app, key)
    // The same upload again is already complete; another declaration starts over.
    assertTrue(ArtifactFiles.begin(app, key, "a.bin", "application/octet-stream", 30_000))
    assertFalse(ArtifactFiles.begin(app, key, "b.bin", "application/octet-stream", 30_000))
    assertThrows(IllegalStateException::class.java) { ArtifactFiles.completed(app, key) }
  }
}

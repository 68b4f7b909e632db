/*
 * Tests the artifact preview screen under Robolectric. Each case stores bytes through
 * ArtifactFiles.begin, a direct write of the staged file, and finish, then launches
 * ArtifactPreviewActivity with the key as the "key" extra. It then inspects every view under the
 * window's decor view. Text lands in a TextView inside a ScrollView, HTML and images in a WebView,
 * and audio and video in a VideoView. Other types get a button bar. A PDF, or a key with no stored
 * artifact, ends with the unavailable toast and a finishing activity.
 */
package wang.chitu.mobile.lab

import android.content.Intent
import java.io.File
import android.webkit.WebView
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.MediaStoreProvider

@RunWith(RobolectricTestRunner::class)
class ArtifactPreviewActivityTest {
  /**
   * Runs once per test instance, before any test body. It creates the media provider that the save
   * button inserts into, and resets JsBridge's FileProvider roots before any activity is built.
   */
  private val app = RuntimeEnvironment.getApplication().also {
    Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(MediaStoreProvider.info())
    JsBridge.forgetFileProviderRoots()
  }

  /**
   * Calls begin, the write and finish in that order. The bytes go to
   * cacheDir/chitu-artifacts/<key>/partial, which finish is expected to pick up. A test that opens
   * two artifacts passes a second key so they get separate folders.
   */
  private fun open(name: String, mime: String, bytes: ByteArray, key: String = "e5".repeat(32)): ArtifactPreviewActivity {
    ArtifactFiles.begin(app, key, name, mime, bytes.size.toLong())
    File(File(File(app.cacheDir, "chitu-artifacts"), key), "partial").writeBytes(bytes)
    ArtifactFiles.finish(app, key)
    return preview(key)
  }

  private fun preview(key: String) =
    Robolectric.buildActivity(ArtifactPreviewActivity::class.java, Intent(app, ArtifactPreviewActivity::class.java).putExtra("key", key)).setup().get()

  private fun views(activity: ArtifactPreviewActivity) = JsBridge.views(activity.window.decorView)

  /**
   * single throws unless exactly one Button carries the label, so the lookup also checks that each
   * bar label appears once.
   */
  private fun button(activity: ArtifactPreviewActivity, label: String) = views(activity).filterIsInstance<Button>().single { it.text == label }

  @Test fun textShowsInTheScrollingViewWithTheCutNotePastTwoMegabytes() {
    val small = open("a.txt", "text/plain", "你好，赤兔".toByteArray())
    assertEquals("你好，赤兔", views(small).filterIsInstance<ScrollView>().single().let { it.getChildAt(0) as TextView }.text.toString())
    // 2 × 1024 × 1024 + 1 = 2,097,153 bytes is one byte past the cut, so the cut note must be
    // appended.
    val big = open("b.txt", "text/plain", ByteArray(2 * 1024 * 1024 + 1) { 'x'.code.toByte() }, "f6".repeat(32))
    assertTrue((views(big).filterIsInstance<ScrollView>().single().getChildAt(0) as TextView).text.endsWith("仅预览前 2 MB，完整内容可保存到下载查看。"))
  }

  @Test fun htmlAndImagesShowInTheWebViewAndMediaInTheVideoView() {
    for ((name, mime) in listOf("a.html" to "text/html", "a.png" to "image/png")) {
      // The PNG case reuses the HTML bytes, so only the mime type decides that a WebView is shown.
      assertEquals(1, views(open(name, mime, "<p>x</p>".toByteArray())).filterIsInstance<WebView>().size)
    }
    for ((name, mime) in listOf("a.mp4" to "video/mp4", "a.m4a" to "audio/mp4")) {
      assertEquals(1, views(open(name, mime, ByteArray(8))).filterIsInstance<VideoView>().size)
    }
  }

  @Test fun aPdfGoesToPdfRendererWhichRobolectricCannotRenderSoTheToastShows() {
    // Robolectric has no PDF renderer in either graphics mode: PdfRenderer throws on a valid file.
    val activity = open("a.pdf", "application/pdf", ArtifactPreviewActivityTest::class.java.getResource("/two-pages.pdf")!!.readBytes())
    assertTrue(activity.isFinishing)
    assertEquals("预览暂时不可用，请重新下载后重试", ShadowToast.getTextOfLatestToast())
  }

  @Test fun otherFilesOfferAnotherAppAndTheBarButtonsDoTheirActions() {
    val activity = open("a.bin", "application/octet-stream", ByteArray(4))
    button(activity, "用其他应用打开").performClick()
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    button(activity, "分享").performClick()
    assertEquals(Intent.ACTION_SEND, shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    button(activity, "保存").performClick()
    // The save toast is not there straight after the click, so the main looper is idled until some
    // toast appears or 3 seconds pass.
    val deadline = System.currentTimeMillis() + 3_000
    while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) shadowOf(android.os.Looper.getMainLooper()).idle()
    assertEquals("已保存到下载/ChiTu", ShadowToast.getTextOfLatestToast())
    button(activity, "返回").performClick()
    assertTrue(activity.isFinishing)
  }

  @Test fun aBadKeyShowsTheToastAndFinishes() {
    // This key was never passed to begin or finish in this test, so the activity has nothing to
    // load.
    val activity = preview("00".repeat(32))
    assertTrue(activity.isFinishing)
    assertEquals("预览暂时不可用，请重新下载后重试", ShadowToast.getTextOfLatestToast())
  }
}

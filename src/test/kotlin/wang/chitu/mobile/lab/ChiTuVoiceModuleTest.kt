/*
 * Tests the ChiTuVoice module through JsBridge and the events recorded on the current React
 * context. Microphone capture emits "chitu.voice" pcm events until stop, then one "stopped" event
 * with a reason. Capture is refused for a bad id, a busy microphone, the background, or a missing
 * permission. Spoken replies are fetched from a local ProductServer, cached as .wav files, and
 * report "ended" on "chitu.replyVoice". Server refusals map to their own codes, and the cache has
 * an age limit and a file limit.
 */
package wang.chitu.mobile.lab

import android.Manifest
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ProductServer

@RunWith(RobolectricTestRunner::class)
class ChiTuVoiceModuleTest {
  private val bridge = JsBridge.launch()
  private val app = bridge.activity.get().application
  private val server = ProductServer.start()
  /**
   * A getter, so each read sees the events recorded so far.
   */
  private val events get() = bridge.host.currentReactContext!!.events
  private val token = "ctma_" + "A".repeat(43)
  private val id = "voice-session-0001"
  private fun voice(method: String, vararg args: Any?) = bridge.call("ChiTuVoice", method, *args)
  private fun speak(replyId: String, text: String, url: String = server.url("/v1/mobile/speech/synthesis")) =
    voice("speakReply", replyId, url, token, "lab", text, "female")
  /**
   * Matches by the event name and by the serialized payload containing "type":"<type>".
   */
  private fun ofType(name: String, type: String) = events.filter { it.first == name && JsBridge.json(it.second).contains("\"type\":\"$type\"") }

  @After fun stopServer() = server.stop()

  @Test fun captureSendsPcmChunksUntilStopThenOneStoppedEvent() {
    assertEquals("resolved null", voice("start", id))
    bridge.pump(400)
    val stop = bridge.invoke("ChiTuVoice", "stop", listOf(id))
    bridge.pump(2_000) { stop.outcome != null }
    assertEquals("resolved null", stop.outcome)
    // About 400 ms of capture must yield at least two chunks, each with base64 data over 1,000
    // characters and a level above 0.1.
    val pcm = ofType("chitu.voice", "pcm")
    assertTrue(pcm.size >= 2)
    val chunk = (pcm.first().second as com.facebook.react.bridge.ReadableMap).toHashMap()
    assertTrue((chunk["data"] as String).length > 1000)
    assertTrue((chunk["level"] as Double) > 0.1)
    // Exactly one stopped event, and its reason is "stopped".
    assertEquals(listOf("\"reason\":\"stopped\""), ofType("chitu.voice", "stopped").map { Regex("\"reason\":\"\\w+\"").find(JsBridge.json(it.second))!!.value })
  }

  @Test fun captureRefusesABusyMicrophoneABadIdAMissingPermissionAndTheBackground() {
    // "short" is refused as an id before the microphone is taken.
    assertEquals("rejected VOICE_FAILED 录音未开始", voice("start", "short"))
    voice("start", id)
    assertEquals("rejected VOICE_BUSY 麦克风正在使用", voice("start", "voice-session-0002"))
    // Pausing the activity ends capture with reason "background", and starting again is refused
    // until resume. After resume, denying RECORD_AUDIO gives VOICE_PERMISSION.
    bridge.activity.pause()
    bridge.pump(1_000) { ofType("chitu.voice", "stopped").isNotEmpty() }
    assertTrue(JsBridge.json(ofType("chitu.voice", "stopped").single().second).contains("\"reason\":\"background\""))
    assertEquals("rejected VOICE_BACKGROUND 请在赤兔前台使用语音输入", voice("start", id))
    bridge.activity.resume()
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("rejected VOICE_PERMISSION 请允许使用麦克风", voice("start", id))
  }

  @Test fun aReplyPlaysUntilItEndsAndTheSecondTimeFromTheCache() {
    assertEquals("resolved null", speak("reply-000000000001", "你好"))
    bridge.pump(2_000) { ofType("chitu.replyVoice", "ended").isNotEmpty() }
    assertEquals(1, ofType("chitu.replyVoice", "ended").size)
    assertEquals("resolved null", speak("reply-000000000002", "你好"))
    bridge.pump(2_000) { ofType("chitu.replyVoice", "ended").size == 2 }
    assertEquals(2, ofType("chitu.replyVoice", "ended").size)
    // The second reply has the same text, so it plays from the cache and the server sees one
    // request.
    assertEquals(1, server.requests.size)
  }

  @Test fun stopReplyAndPauseEndPlaybackWithoutAnEndedEvent() {
    assertEquals("resolved null", speak("reply-000000000001", "一段比较长的回复".repeat(3)))
    // stopReply ends the first reply and pausing ends the second; neither emits "ended", and a
    // speak while paused is refused.
    assertEquals("resolved null", voice("stopReply", "reply-000000000001"))
    assertEquals("resolved null", speak("reply-000000000002", "另一段比较长的回复".repeat(3)))
    bridge.activity.pause()
    bridge.pump(3_000)
    assertTrue(ofType("chitu.replyVoice", "ended").isEmpty())
    assertEquals("rejected REPLY_BACKGROUND 请在赤兔前台朗读", speak("reply-000000000003", "你好"))
  }

  @Test fun repliesRefuseInvalidParametersAndTheServersRefusals() {
    val invalid = "rejected REPLY_INVALID 朗读参数无效"
    // Refused as invalid: a short reply id, a path other than synthesis, a query string, and blank
    // text.
    assertEquals(invalid, speak("short", "你好"))
    assertEquals(invalid, speak("reply-000000000001", "你好", server.url("/v1/mobile/other")))
    assertEquals(invalid, speak("reply-000000000001", "你好", server.url("/v1/mobile/speech/synthesis?x=1")))
    assertEquals(invalid, speak("reply-000000000001", " "))
    val refusing = ProductServer.start { exchange ->
      ProductServer.send(exchange, if ("404" in exchange.requestBody.readBytes().toString(Charsets.UTF_8)) 404 else 429, "application/json", "{}".toByteArray())
      true
    }
    try {
      val url = refusing.url("/v1/mobile/speech/synthesis")
      assertEquals("rejected REPLY_NOT_FOUND 朗读未完成，文字回复已保留", speak("reply-000000000001", "404", url))
      assertEquals("rejected REPLY_RATE_LIMITED 朗读未完成，文字回复已保留", speak("reply-000000000002", "429", url))
    } finally {
      refusing.stop()
    }
  }

  @Test fun theReplyCacheExpiresAfterThirtyDaysAndKeepsTwelveFiles() {
    val folder = File(app.cacheDir, "chitu-reply-audio-v1").apply { mkdirs() }
    // File n is dated n minutes ago, so n = 1 is the newest. With the new reply there are 14
    // files; keeping 12 removes n = 12 and 13, the two oldest, and n = 1 to 11 stay.
    val old = (1..13).map { n -> File(folder, "%064x.wav".format(n)).apply { writeBytes(ByteArray(46)); setLastModified(System.currentTimeMillis() - n * 60_000L) } }
    speak("reply-000000000001", "你好")
    assertEquals(12, folder.listFiles()!!.count { it.name.endsWith(".wav") })
    assertTrue(old.take(11).all(File::isFile))
    val cached = folder.listFiles()!!.maxBy { it.lastModified() }
    // The newest file, the one just cached, is backdated 31 days, so the next identical reply
    // fetches again, making 2 requests.
    cached.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60_000)
    speak("reply-000000000002", "你好")
    assertEquals(2, server.requests.size)
  }
}

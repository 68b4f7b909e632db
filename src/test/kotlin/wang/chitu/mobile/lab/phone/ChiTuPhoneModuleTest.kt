/*
 * Robolectric tests that drive the ChiTuPhone module through the JS bridge, with PhoneScreen's
 * shadow classes for the device and screen capture. Each test starts the lab, lays the windows of
 * start/screen.json, and compares outcome strings of the form "resolved <json>" or "rejected
 * <code> <message>". The screenId from observe ties later tapPoint, act and collect calls to that
 * observation. Typing on the screen or stopping the carrier turns it stale.
 */
package wang.chitu.mobile.lab.phone

import android.app.KeyguardManager
import android.content.Intent
import android.os.PowerManager
import android.provider.AlarmClock
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import wang.chitu.mobile.lab.JsBridge
import wang.chitu.mobile.lab.PhoneScreen

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PhoneScreen.Device::class, PhoneScreen.Capture::class])
class ChiTuPhoneModuleTest {
  /**
   * The lab must be started before phone calls; once stopped, they are rejected as
   * PHONE_CARRIER_STOPPED.
   */
  private val bridge = JsBridge.launch().also { assertEquals("resolved null", it.call("ChiTuMobileLab", "start")) }
  private val app = bridge.activity.get().application
  /**
   * The screen file is read relative to the working directory.
   */
  private val phone = PhoneScreen().also { it.lay(JSONObject(File("start/screen.json").readText())) }
  private fun call(method: String, vararg args: Any?) = bridge.call("ChiTuPhone", method, *args)
  /**
   * Strips the prefix only; a rejected outcome makes the JSON parse throw.
   */
  private fun resolved(outcome: String) = JSONObject(outcome.removePrefix("resolved "))
  /**
   * The second argument asks for a screenshot along with the tree.
   */
  private fun observe(image: Boolean = false) = resolved(call("observe", false, image))
  /**
   * Matches labels with spaces removed and throws NoSuchElementException if none matches.
   */
  private fun id(screen: JSONObject, label: String) = screen.getJSONArray("elements").let { all -> (0 until all.length()).map(all::getJSONObject).first { it.getString("label").replace(" ", "") == label }.getInt("id") }

  @Test fun statusTellsConnectionLockAndScreenApart() {
    assertEquals("resolved {\"status\":\"READY\"}", call("status"))
    // The conditions pile up in order. A locked keyguard outranks the screen being off, and losing
    // accessibility outranks both.
    shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
    assertEquals("resolved {\"status\":\"SCREEN_OFF\"}", call("status"))
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    assertEquals("resolved {\"status\":\"SCREEN_LOCKED\"}", call("status"))
    // Unbinding the accessibility service disconnects it, so observe is rejected too.
    phone.service.onUnbind(Intent())
    assertEquals("resolved {\"status\":\"ACCESSIBILITY_DISABLED\"}", call("status"))
    assertEquals("rejected PHONE_ACCESSIBILITY_DISABLED 请先开启赤兔无障碍服务", call("observe", false, false))
  }

  @Test fun appsListsLauncherAppsAndOpenAppStartsOnlyAllowedOnes() {
    val apps = JSONArray(call("apps").removePrefix("resolved "))
    // The expected list includes this app itself, in this exact order.
    assertEquals(listOf("com.example.clock", "com.example.maps", "com.example.notes", "wang.chitu.mobile.lab"), (0 until apps.length()).map { apps.getJSONObject(it).getString("packageName") })
    assertEquals("resolved null", call("openApp", "com.example.notes"))
    // nextStartedActivity consumes the intent, so each check sees only the latest start.
    assertEquals("com.example.notes", shadowOf(app).nextStartedActivity.`package`)
    assertEquals("rejected PHONE_APP_REFUSED 这个应用不能打开", call("openApp", "com.android.settings"))
    // A package that isn't installed gets the same refusal as one that isn't allowed.
    assertEquals("rejected PHONE_APP_REFUSED 这个应用不能打开", call("openApp", "com.example.missing"))
  }

  @Test fun openIntentStartsWhatParseAndBuildAllowAndRejectsTheRest() {
    // Numbers arrive as Double, as from JS; 300.0 becomes the int extra 300.
    assertEquals("resolved null", call("openIntent", mapOf("kind" to "timer", "seconds" to 300.0, "message" to "泡茶")))
    val timer = shadowOf(app).nextStartedActivity
    assertEquals(AlarmClock.ACTION_SET_TIMER, timer.action)
    assertEquals(300, timer.getIntExtra(AlarmClock.EXTRA_LENGTH, 0))
    // A zero-second timer fails parsing and is refused before anything starts.
    assertEquals("rejected PHONE_INTENT_REFUSED 系统操作参数无效", call("openIntent", mapOf("kind" to "timer", "seconds" to 0.0)))
    // No map app is installed: navigation falls back to a geo URI, which the maps app takes.
    assertEquals("resolved null", call("openIntent", mapOf("kind" to "navigate", "destination" to "西湖", "lat" to 30.25, "lng" to 120.15)))
    // The destination goes into q as UTF-8 percent escapes.
    assertEquals("geo:30.25,120.15?q=%E8%A5%BF%E6%B9%96", shadowOf(app).nextStartedActivity.dataString)
    // No activity here handles dialling, so the call is rejected as unresolved rather than
    // refused.
    assertEquals("rejected PHONE_INTENT_UNRESOLVED 没有能处理这个操作的应用", call("openIntent", mapOf("kind" to "dial", "number" to "10086")))
  }

  @Test fun observeRendersTheScreenAndNeverThePassword() {
    val screen = observe()
    assertFalse(screen.getString("text").contains("hunter2"))
    assertTrue(screen.getString("text").contains("输入框(密码，不可代填)"))
    // start/screen.json yields nine elements and fits without truncation.
    assertEquals(9, screen.getJSONArray("elements").length())
    assertFalse(screen.getBoolean("truncated"))
    // tapPoint needs an observation that took an image.
    assertEquals("rejected PHONE_NO_IMAGE 这次观察没有截图", call("tapPoint", screen.getString("screenId"), 500.0, 500.0))
  }

  @Test fun tapPointTapsWhatTheImageShowsUntilTheScreenChanges() {
    val shot = observe(image = true)
    val image = shot.getJSONObject("image")
    assertEquals(listOf(1080, 2400), listOf(image.getInt("width"), image.getInt("height")))
    // takenAt must lie within a minute of the wall clock.
    assertTrue(Math.abs(image.getLong("takenAt") - System.currentTimeMillis()) < 60_000)
    // 新建便签 spans 600..1040 × 2200..2320: (760, 942) of 1000 is its pixel (820, 2259).
    assertEquals("resolved {\"verdict\":\"界面没有明显变化。\"}", call("tapPoint", shot.getString("screenId"), 760.0, 942.0))
    // PhoneScreen records the label of each clicked node.
    assertEquals(listOf("新建便签"), phone.clicks)
    call("act", shot.getString("screenId"), id(shot, "搜索便签").toDouble(), "type", "牛奶")
    // Typing changed the screen, so the old screenId is now stale.
    assertEquals("rejected PHONE_SCREEN_STALE 屏幕已变化，请重新观察", call("tapPoint", shot.getString("screenId"), 760.0, 942.0))
  }

  @Test fun windowsWithoutContentAreNotedAsUnreadableInFrontOrPartialBehind() {
    val app = """{"type":"app","title":"便签","package":"com.example.notes","bounds":[0,0,1080,2400],"root":{"text":"正文","bounds":[0,300,1080,400]}}"""
    val empty = """{"type":"TYPE","title":"空白","package":"com.example.other","bounds":[0,0,1080,2400]}"""
    // With the rootless window listed before the app window it is reported unreadable. Listed
    // after the app window, it is reported as read only in part.
    phone.lay(JSONObject("""{"windows":[${empty.replace("TYPE", "system")},$app]}"""))
    assertTrue(observe().getString("text").contains("「空白」的内容读不出来。"))
    phone.lay(JSONObject("""{"windows":[$app,${empty.replace("TYPE", "app")}]}"""))
    assertTrue(observe().getString("text").contains("「空白」只读到了一部分。"))
  }

  @Test fun actTypesAndTapsAllowedTargetsAndRefusesTheOthers() {
    val screen = observe()
    val screenId = screen.getString("screenId")
    // Typing resolves with an empty verdict, and the typed text shows on the next observe.
    assertEquals("resolved {\"verdict\":\"\"}", call("act", screenId, id(screen, "搜索便签").toDouble(), "type", "牛奶"))
    assertTrue(observe().getString("text").contains("牛"))
    val fresh = observe()
    val freshId = fresh.getString("screenId")
    // A tap that changes nothing visible is reported as such.
    assertEquals("resolved {\"verdict\":\"界面没有明显变化。\"}", call("act", freshId, id(fresh, "新建便签").toDouble(), "tap", null))
    val refused = "rejected PHONE_TARGET_REFUSED 目标已变化、不唯一或不允许操作"
    // Element 3 of this screen cannot be typed into, so the call is refused.
    assertEquals(refused, call("act", freshId, 3.0, "type", "x"))
    // The first screenId went stale when the screen changed.
    assertEquals("rejected PHONE_SCREEN_STALE 屏幕已变化，请重新观察", call("act", screenId, 9.0, "tap", null))
    // 99 matches no element.
    assertEquals("rejected PHONE_TARGET_GONE 找不到这个元素", call("act", freshId, 99.0, "tap", null))
  }

  @Test fun collectReadsTheListPageByPageUntilTheMarker() {
    val screen = observe()
    // Finds the index of the element whose top edge is 600, and takes the index plus one as its
    // id.
    val list = (0 until screen.getJSONArray("elements").length()).first { screen.getJSONArray("elements").getJSONObject(it).getJSONArray("bounds").getInt(1) == 600 } + 1
    // With marker "清", collect stops at the marker after 5 items. With no marker it ends with 3
    // and found false.
    val result = resolved(call("collect", screen.getString("screenId"), list.toDouble(), "清"))
    assertEquals(5, result.getJSONArray("items").length())
    assertTrue(result.getBoolean("found"))
    assertEquals("找到了结束标记", result.getString("stopReason"))
    val all = resolved(call("collect", observe().getString("screenId"), list.toDouble(), null))
    assertFalse(all.getBoolean("found"))
    assertEquals(3, all.getJSONArray("items").length())
  }

  @Test fun stoppingTheCarrierRejectsScreenCallsAndForgetsTheObservation() {
    val screenId = observe().getString("screenId")
    // Stopping resolves null, then screen calls are refused. A restart does not revive the old
    // screenId.
    assertEquals("resolved null", bridge.call("ChiTuMobileLab", "stop"))
    assertEquals("rejected PHONE_CARRIER_STOPPED 手机联动未运行", call("observe", false, false))
    bridge.call("ChiTuMobileLab", "start")
    assertEquals("rejected PHONE_SCREEN_STALE 屏幕已变化，请重新观察", call("act", screenId, 9.0, "tap", null))
  }

  @Test fun onTheOwnAppOnlyPracticeTargetsMayBeActedOn() {
    // A one-field page whose PACKAGE is filled in per case.
    val page = """{"windows":[{"type":"app","package":"PACKAGE","bounds":[0,0,1080,2400],"root":{"bounds":[0,0,1080,2400],"children":[
      {"class":"android.widget.EditText","desc":"备注","editable":true,"bounds":[0,500,1080,620]}]}}]}"""
    phone.lay(JSONObject(page.replace("PACKAGE", "com.example.notes")))
    // The same field is accepted in another app but refused in this app. There only practice
    // targets qualify.
    assertEquals("resolved {\"verdict\":\"\"}", call("act", observe().getString("screenId"), 1.0, "type", "你好"))
    phone.lay(JSONObject(page.replace("PACKAGE", "wang.chitu.mobile.lab")))
    assertEquals("rejected PHONE_TARGET_REFUSED 目标已变化、不唯一或不允许操作", call("act", observe().getString("screenId"), 1.0, "type", "你好"))
  }
}

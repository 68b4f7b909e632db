/*
 * Tests the ChiTuMobileLab module through JsBridge. "start" runs the foreground
 * ChiTuConnectionService, which posts a notification with a stop action, holds a wake lock and
 * runs the headless JS task "ChiTuMobileConnection" keyed by a lifetime id. "stop", or the
 * notification action, releases all of it and emits "chitu.phone.stopped". Other cases check the
 * start timeout, the full start queue and waiter list, a module that was invalidated, and two
 * self-checks. The main looper only advances when a test idles or pumps it.
 */
package wang.chitu.mobile.lab

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ChiTuLabModuleTest {
  private val bridge = JsBridge.launch()
  private fun lab(method: String, vararg args: Any?) = bridge.call("ChiTuMobileLab", method, *args)
  private fun resolved(outcome: String) = JSONObject(outcome.removePrefix("resolved "))
  /** Runs the main looper, without delivering services, until [done] (5 s at most). */
  private fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!done() && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      // The short sleep lets other threads post work before the next idle pass.
      Thread.sleep(5)
    }
  }

  /**
   * Headless JS tasks still running in the current React context; an empty map means the carrier
   * task ended.
   */
  private fun tasks() = HeadlessJsTaskContext.getInstance(bridge.host.currentReactContext!!).runningTasks

  @Test fun diagnosticsReportsTheDeviceAndAnIdleCarrier() {
    val status = resolved(lab("diagnostics"))
    assertEquals(35, status.getInt("sdk"))
    assertTrue(status.getString("abis").isNotEmpty())
    assertFalse(status.getBoolean("serviceRunning"))
  }

  @Test fun startRunsTheCarrierUntilStopAndReleasesEverything() {
    assertEquals("resolved null", lab("start"))
    val lifetime = resolved(lab("diagnostics")).getString("lifetimeId")
    val service = bridge.service(ChiTuConnectionService::class.java)!!
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("赤兔 · 手机联动", notification.extras.getString("android.title"))
    assertEquals("停止手机控制", notification.actions.single().title)
    assertTrue(notification.contentIntent != null)
    val channels = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java).notificationChannels
    assertEquals("chitu_mobile_lab", channels.single().id)
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    // The task data carries the same lifetime id that diagnostics reports.
    assertEquals(lifetime, tasks().values.single().data.toHashMap()["lifetimeId"])
    assertEquals("ChiTuMobileConnection", tasks().values.single().taskKey)
    // A second start by the same owner keeps the lifetime.
    assertEquals("resolved null", lab("start"))
    assertEquals(lifetime, resolved(lab("diagnostics")).getString("lifetimeId"))

    // waitUntilStopped stays unsettled while the carrier runs and resolves only after stop.
    val waiting = bridge.invoke("ChiTuMobileLab", "waitUntilStopped", listOf(lifetime))
    bridge.pump(100)
    assertEquals(null, waiting.outcome)
    assertEquals("resolved null", lab("stop"))
    bridge.pump(100) { waiting.outcome != null }
    assertEquals("resolved null", waiting.outcome)
    assertFalse(lock.isHeld)
    assertTrue(tasks().isEmpty())
    assertEquals("chitu.phone.stopped", bridge.host.currentReactContext!!.events.last().first)
    assertFalse(resolved(lab("diagnostics")).getBoolean("serviceRunning"))
    assertEquals(null, bridge.service(ChiTuConnectionService::class.java))
  }

  @Test fun theNotificationStopActionReleasesTheCarrier() {
    lab("start")
    val service = bridge.service(ChiTuConnectionService::class.java)!!
    val lock = ShadowPowerManager.getLatestWakeLock()
    // Sending the action's PendingIntent does what tapping the stop button would.
    shadowOf(service).lastForegroundNotification.actions.single().actionIntent.send()
    bridge.pump(200)
    assertFalse(resolved(lab("diagnostics")).getBoolean("serviceRunning"))
    assertFalse(lock.isHeld)
    assertTrue(tasks().isEmpty())
    assertEquals("chitu.phone.stopped", bridge.host.currentReactContext!!.events.last().first)
  }

  @Test fun theWakeLockLeaseIsRenewedWhileTheCarrierRuns() {
    lab("start")
    val lock = ShadowPowerManager.getLatestWakeLock()
    // Five minutes of looper time pass, and the lock must still be held afterwards.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
    assertTrue(lock.isHeld)
    lab("stop")
    assertFalse(lock.isHeld)
  }

  @Test fun anUndeliveredStartExpiresAfterTenSeconds() {
    val call = bridge.invoke("ChiTuMobileLab", "start", emptyList())
    // The service intent is never delivered: only the main looper runs.
    idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
    assertEquals("rejected FGS_START_TIMEOUT 前台服务启动超时，请在 App 前台重试", call.outcome)
  }

  @Test fun aFullStartQueueAndTooManyWaitersAreRefused() {
    // Five starts are issued at once; the fifth is refused as full, and the first four settle once
    // pumped.
    val calls = (1..5).map { bridge.invoke("ChiTuMobileLab", "start", emptyList()) }
    idleUntil { calls.last().outcome != null }
    assertEquals("rejected CARRIER_STARTS_FULL 前台服务启动队列已满", calls.last().outcome)
    bridge.pump(300) { calls.take(4).all { it.outcome != null } }
    val lifetime = resolved(lab("diagnostics")).getString("lifetimeId")
    // MAX_WAITERS + 1 waiters on the live lifetime; only the last is refused.
    val waiters = (1..CarrierLifetime.MAX_WAITERS + 1).map { bridge.invoke("ChiTuMobileLab", "waitUntilStopped", listOf(lifetime)) }
    bridge.pump(300) { waiters.last().outcome != null }
    assertEquals("rejected CARRIER_WAITERS_FULL 前台服务等待队列已满", waiters.last().outcome)
    lab("stop")
  }

  @Test fun aRetiredModuleRefusesStartAndTheFenceCheck() {
    // The fence check is refused in this build first. After invalidate, start and the fence check
    // give the retired and aborted codes.
    assertEquals("rejected CARRIER_FENCE_DEBUG_ONLY 仅允许在独立调试包运行", lab("verifyCarrierFence"))
    bridge.host.nativeModules.getValue("ChiTuMobileLab").invalidate()
    assertEquals("rejected CARRIER_OWNER_RETIRED 原生会话已退出，请在当前 App 页面重试", lab("start"))
    assertEquals("rejected CARRIER_FENCE_ABORTED 原生会话已退出", lab("verifyCarrierFence"))
  }

  @Test fun theObservationSampleNeverRendersThePassword() {
    val result = resolved(lab("verifyObservationSample"))
    assertTrue(result.getBoolean("passed") && result.getBoolean("syntheticOnly"))
    assertFalse(result.getBoolean("screenRead"))
    assertEquals(2, result.getInt("elementCount"))
  }

  @Test fun theShippedAttachmentVectorsOpen() {
    val result = resolved(lab("verifyAttachmentVectors"))
    assertTrue(result.getBoolean("passed"))
    assertTrue(result.getInt("vectors") >= 2)
  }
}

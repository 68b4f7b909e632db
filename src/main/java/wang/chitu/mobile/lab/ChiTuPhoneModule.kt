package wang.chitu.mobile.lab

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.PowerManager
import android.os.SystemClock
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import wang.chitu.mobile.lab.phone.a11y.Capture
import wang.chitu.mobile.lab.phone.a11y.CollectedItems
import wang.chitu.mobile.lab.phone.a11y.ElementKind
import wang.chitu.mobile.lab.phone.a11y.ForegroundTarget
import wang.chitu.mobile.lab.phone.a11y.FormattedScreen
import wang.chitu.mobile.lab.phone.a11y.ObservationProjection
import wang.chitu.mobile.lab.phone.a11y.ObservationReadiness
import wang.chitu.mobile.lab.phone.a11y.PhoneApps
import wang.chitu.mobile.lab.phone.a11y.PhoneObservationService
import wang.chitu.mobile.lab.phone.a11y.PhoneSystemIntents
import wang.chitu.mobile.lab.phone.a11y.PracticeTarget
import wang.chitu.mobile.lab.phone.a11y.ScreenDigest
import wang.chitu.mobile.lab.phone.a11y.ScreenElement
import wang.chitu.mobile.lab.phone.a11y.ScreenFormat
import wang.chitu.mobile.lab.phone.a11y.ScreenInput
import wang.chitu.mobile.lab.phone.a11y.ScreenObservation
import wang.chitu.mobile.lab.phone.a11y.ScreenVerdict
import wang.chitu.mobile.lab.phone.a11y.ScreenshotClock
import wang.chitu.mobile.lab.phone.a11y.SystemIntentSpec
import wang.chitu.mobile.lab.phone.a11y.VisualCoordinates
import wang.chitu.mobile.lab.phone.a11y.VisualFrameContext
import wang.chitu.mobile.lab.phone.a11y.WindowContent

/**
 * 手机能力：读屏、在屏幕上点按、输入与滚动、列表收集、拉起应用与系统页面。读屏和代操作只为运行中的
 * 连接载体的 owner 进行；要等待的工作都在自己的线程上，不占主线程。
 */
class ChiTuPhoneModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  private val work = Executors.newSingleThreadExecutor { Thread(it, "chitu-phone").apply { isDaemon = true } }
  private val control = PhoneObservationService.control
  private val clock = PhoneObservationService.clock

  override fun getName() = "ChiTuPhone"

  /** 一次观察：后续的 act、collect 和 tapPoint 都对照它。 */
  internal class Observation(
    val screenId: String,
    val packageName: String?,
    val formatted: FormattedScreen,
    val targets: List<ScreenElement>,
    val screen: ScreenObservation,
    val image: Pair<Int, Int>?,
    val eventEpoch: Long,
  )

  private class Refusal(val code: String, message: String) : Exception(message)

  private fun refuse(code: String, message: String): Nothing = throw Refusal(code, message)

  private fun run(promise: Promise, block: () -> Any?) = work.execute {
    try {
      promise.resolve(block())
    } catch (refusal: Refusal) {
      promise.reject(refusal.code, refusal.message)
    } catch (_: Exception) {
      promise.reject("PHONE_FAILED", "手机操作未完成")
    }
  }

  /** 屏幕调用：载体没在运行或无障碍服务未连接时一律拒绝。 */
  private fun screen(promise: Promise, block: (String, PhoneObservationService) -> Any?) = run(promise) {
    val owner = control.owner() ?: refuse("PHONE_CARRIER_STOPPED", "手机联动未运行")
    val service = PhoneObservationService.connected ?: refuse("PHONE_ACCESSIBILITY_DISABLED", "请先开启赤兔无障碍服务")
    block(owner, service)
  }

  @ReactMethod fun status(promise: Promise) {
    val power = context.getSystemService(PowerManager::class.java)
    val keyguard = context.getSystemService(KeyguardManager::class.java)
    val status = ObservationReadiness.status(PhoneObservationService.connected != null, power.isInteractive, keyguard.isKeyguardLocked)
    promise.resolve(Arguments.createMap().apply { putString("status", status) })
  }

  @ReactMethod fun apps(promise: Promise) = run(promise) {
    Arguments.createArray().apply {
      PhoneApps.list(context).forEach { (packageName, label) ->
        pushMap(Arguments.createMap().apply { putString("packageName", packageName); putString("label", label) })
      }
    }
  }

  @ReactMethod fun openApp(packageName: String, promise: Promise) = run(promise) {
    val launch = packageName.takeIf(PhoneApps::allowed)?.let(context.packageManager::getLaunchIntentForPackage)
      ?: refuse("PHONE_APP_REFUSED", "这个应用不能打开")
    context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    null
  }

  @ReactMethod fun openIntent(spec: ReadableMap, promise: Promise) = run(promise) {
    @Suppress("UNCHECKED_CAST") val raw = spec.toHashMap().filterValues { it != null } as Map<String, Any>
    val parsed = try { SystemIntentSpec.parse(raw) } catch (_: Exception) { refuse("PHONE_INTENT_REFUSED", "系统操作参数无效") }
    val intent = PhoneSystemIntents.build(context, parsed) ?: refuse("PHONE_INTENT_UNRESOLVED", "没有能处理这个操作的应用")
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    null
  }

  private fun input(capture: Capture, screenId: String, detail: Boolean, previousKeys: Set<String>?): ScreenInput {
    val notes = listOfNotNull(
      capture.hiddenWindowTitle?.let { "「$it」只读到了一部分。" },
      capture.unreadableWindowTitle?.let { "「$it」的内容读不出来。" },
    )
    val label = capture.packageName?.let { name ->
      runCatching { context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(name, 0)).toString() }.getOrNull()
    }
    return ScreenInput(
      screenId, label, capture.packageName, capture.screen.right, capture.screen.bottom, capture.keyboardShown,
      capture.windows, detail, previousKeys, notes, capture.unreadableWindowTitle != null,
    )
  }

  private fun observationOf(capture: Capture) = ScreenObservation(
    capture.packageName, capture.windows, capture.screen, capture.keyboardShown,
    WindowContent.unavailable(capture.hiddenWindowTitle != null, capture.unreadableWindowTitle != null, capture.windows),
    capture.partial || capture.truncated, ScreenFormat.observationKeys(capture.windows),
  )

  private fun <T> captured(service: PhoneObservationService, block: (Capture) -> T): T {
    val capture = service.capture()
    try {
      return block(capture)
    } finally {
      capture.recycle()
    }
  }

  @ReactMethod fun observe(detail: Boolean, image: Boolean, promise: Promise) = screen(promise) { owner, service ->
    captured(service) { capture ->
      val last = control.last(owner)
      val screenId = UUID.randomUUID().toString().take(8)
      val projection = ObservationProjection.render(input(capture, screenId, detail, last?.formatted?.keys), capture.truncated)
      val formatted = FormattedScreen(projection.text, projection.targets, ScreenFormat.textCount(capture.windows), projection.poorTree, projection.targets.map { it.key }.toSet(), 0)
      val observation = observationOf(capture)
      // The digest only shortens the text: where it cannot be made, the full text goes out.
      val text = if (last != null && observation.sameContext(last.screen)) {
        runCatching { ScreenDigest.text(last.screenId, last.formatted, screenId, formatted, observation.comparableTo(last.screen), observation.changedFrom(last.screen)) }
          .getOrDefault(projection.text)
      } else {
        projection.text
      }
      val shot = if (image) service.screenshot() else null
      control.keep(owner, Observation(screenId, capture.packageName, formatted, projection.targets, observation, shot?.first?.let { it.width to it.height }, clock.count))
      Arguments.createMap().apply {
        putString("screenId", screenId)
        putString("text", text)
        putArray("elements", Arguments.createArray().apply {
          projection.elements.forEach { element ->
            pushMap(Arguments.createMap().apply {
              putInt("id", element.id)
              putString("role", element.role)
              putString("label", element.label)
              putArray("bounds", Arguments.createArray().apply { listOf(element.bounds.left, element.bounds.top, element.bounds.right, element.bounds.bottom).forEach(::pushInt) })
            })
          }
        })
        putBoolean("truncated", projection.truncated)
        putBoolean("poorTree", projection.poorTree)
        if (image) putMap("image", shot?.let { (bitmap, timestamp) ->
          val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
          Arguments.createMap().apply {
            putString("data", Base64.encodeToString(jpeg, Base64.NO_WRAP))
            putInt("width", bitmap.width)
            putInt("height", bitmap.height)
            putDouble("takenAt", ScreenshotClock.wallTime(timestamp, SystemClock.uptimeMillis(), System.currentTimeMillis()).toDouble())
          }
        })
      }
    }
  }

  private fun current(owner: String, screenId: String) =
    control.last(owner)?.takeIf { it.screenId == screenId } ?: refuse("PHONE_SCREEN_STALE", "屏幕已变化，请重新观察")

  /** 等页面静止：动作之后和列表翻页之后按同一节奏等。 */
  private fun settle(since: Long, cancelled: () -> Boolean) = clock.settle(since, 1_500, 400, 4_000, cancelled)

  /** 动作提交后等页面静止，再按前后两次快照给结论。 */
  private fun verdict(service: PhoneObservationService, owner: String, since: Long, before: ScreenObservation, scrolled: Boolean): Any {
    val cancelled = control.cancelled(owner)
    settle(since, cancelled)
    if (cancelled()) refuse("PHONE_CARRIER_STOPPED", "手机联动未运行")
    val after = captured(service, ::observationOf)
    val note = ScreenVerdict.note(after.comparableTo(before), after.changedFrom(before), after.keyboardChange(before), scrolled)
    return Arguments.createMap().apply { putString("verdict", note) }
  }

  @ReactMethod fun act(screenId: String, elementId: Double, kind: String, value: String?, promise: Promise) = screen(promise) { owner, service ->
    if (kind == "scroll" && value !in setOf("forward", "backward") || kind == "type" && value == null) refuse("PHONE_ACTION_INVALID", "动作参数无效")
    val last = current(owner, screenId)
    val previous = last.targets.firstOrNull { it.id == elementId.toInt() } ?: refuse("PHONE_TARGET_GONE", "找不到这个元素")
    captured(service) { capture ->
      val targets = ObservationProjection.render(input(capture, screenId, false, null), capture.truncated).targets
      val target = (if (capture.ownAppInFront) PracticeTarget.match(previous, targets, kind) else ForegroundTarget.match(previous, targets, kind))
        ?: refuse("PHONE_TARGET_REFUSED", "目标已变化、不唯一或不允许操作")
      val node = capture.native(target.ref) ?: refuse("PHONE_TARGET_GONE", "找不到这个元素")
      val before = observationOf(capture)
      val since = clock.count
      if (!service.perform(node, kind, value)) refuse("PHONE_ACTION_FAILED", "动作没有被接受")
      verdict(service, owner, since, before, kind == "scroll")
    }
  }

  @ReactMethod fun tapPoint(screenId: String, x: Double, y: Double, promise: Promise) = screen(promise) { owner, service ->
    val last = current(owner, screenId)
    val (width, height) = last.image ?: refuse("PHONE_NO_IMAGE", "这次观察没有截图")
    captured(service) { capture ->
      val before = observationOf(capture)
      if (!VisualFrameContext.matches(last.packageName, capture.packageName, last.eventEpoch, clock.count) || !before.reusableCoordinates(last.screen)) refuse("PHONE_SCREEN_STALE", "屏幕已变化，请重新观察")
      val (px, py) = try { VisualCoordinates.point(x.toInt(), y.toInt(), width, height) } catch (_: IllegalArgumentException) { refuse("PHONE_ACTION_INVALID", "坐标无效") }
      val since = clock.count
      if (!service.tap(px, py)) refuse("PHONE_ACTION_FAILED", "动作没有被接受")
      verdict(service, owner, since, before, false)
    }
  }

  @ReactMethod fun collect(screenId: String, elementId: Double, until: String?, promise: Promise) = screen(promise) { owner, service ->
    val list = current(owner, screenId).targets.firstOrNull { it.id == elementId.toInt() && it.kind == ElementKind.LIST }
      ?: refuse("PHONE_TARGET_GONE", "找不到这个列表")
    val cancelled = control.cancelled(owner)
    val items = CollectedItems()
    var fingerprint = list.fingerprint
    var bounds = list.bounds
    var found = false
    var reason = "已读到页数上限"
    for (page in 1..MAX_PAGES) {
      if (cancelled()) refuse("PHONE_CARRIER_STOPPED", "手机联动未运行")
      val since = clock.count
      val scrolled = captured(service) { capture ->
        val shown = ScreenFormat.followList(ScreenFormat.index(capture.windows), fingerprint, bounds) ?: return@captured "列表不见了"
        val read = items.readPage(shown.rows, until, capture.partial || capture.truncated)
        fingerprint = shown.fingerprint
        bounds = shown.bounds
        found = read.found
        when {
          read.found -> "找到了结束标记"
          read.stopReason != null -> read.stopReason
          read.added == 0 -> "没有新内容了"
          !service.perform(capture.native(shown.ref) ?: return@captured "列表不见了", "scroll", "forward") -> "列表不能再滚动"
          else -> null
        }
      }
      if (scrolled != null) { reason = scrolled; break }
      settle(since, cancelled)
    }
    Arguments.createMap().apply {
      putArray("items", Arguments.createArray().apply { items.list().forEach(::pushString) })
      putInt("chars", items.chars)
      putBoolean("found", found)
      putString("stopReason", reason)
    }
  }

  override fun invalidate() {
    work.shutdownNow()
    super.invalidate()
  }

  private companion object {
    const val MAX_PAGES = 20
  }
}

/*
 * Native module that lets the React Native side start, stop and watch `ChiTuConnectionService`,
 * run a carrier fence check and run two offline self-tests. Every method reports through a
 * `Promise`. Service and probe calls are posted to the UI queue thread, so they run in posting
 * order and touch `fenceProbe` from one thread. Each instance identifies itself to the service
 * with its own `ownerId`. Once `invalidate` runs, later `start` and `verifyCarrierFence` calls are
 * rejected.
 */
package wang.chitu.mobile.lab

import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Base64
import java.util.UUID
import wang.chitu.mobile.lab.pet.Json
import wang.chitu.mobile.lab.phone.a11y.Box
import wang.chitu.mobile.lab.phone.a11y.ObservationBoundary
import wang.chitu.mobile.lab.phone.a11y.ScreenInput
import wang.chitu.mobile.lab.phone.a11y.UiNode
import wang.chitu.mobile.lab.phone.a11y.UiWindow
import wang.chitu.mobile.lab.phone.a11y.WindowKind

class ChiTuLabModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * A new random id for each module instance; `start`, `stop` and `invalidate` all pass this same
   * id to the service.
   */
  private val ownerId = UUID.randomUUID().toString()
  @Volatile private var invalidated = false
  /**
   * Non-null while a fence check is in flight; read and written only on the UI queue thread.
   */
  private var fenceProbe: CarrierFenceProbe? = null

  override fun getName() = "ChiTuMobileLab"

  @ReactMethod
  fun diagnostics(promise: Promise) {
    context.runOnUiQueueThread {
      // `first` is reported as `serviceRunning` and `second` as `lifetimeId`.
      val status = ChiTuConnectionService.status()
      promise.resolve(Arguments.createMap().apply {
        putInt("sdk", Build.VERSION.SDK_INT)
        putString("abis", Build.SUPPORTED_ABIS.joinToString(","))
        putBoolean("serviceRunning", status.first)
        putString("lifetimeId", status.second)
      })
    }
  }

  @ReactMethod
  fun start(promise: Promise) {
    context.runOnUiQueueThread {
      // The flag is tested on the UI queue, so a start posted after `invalidate` is rejected
      // instead of reaching the service.
      if (invalidated) return@runOnUiQueueThread promise.reject("CARRIER_OWNER_RETIRED", "原生会话已退出，请在当前 App 页面重试")
      ChiTuConnectionService.start(context, ownerId, promise)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    context.runOnUiQueueThread { ChiTuConnectionService.stopOwner(ownerId); promise.resolve(null) }
  }

  @ReactMethod
  fun waitUntilStopped(lifetimeId: String, promise: Promise) {
    context.runOnUiQueueThread { ChiTuConnectionService.waitUntilStopped(lifetimeId, promise) }
  }

  @ReactMethod
  fun verifyCarrierFence(promise: Promise) {
    context.runOnUiQueueThread {
      if (invalidated) return@runOnUiQueueThread promise.reject("CARRIER_FENCE_ABORTED", "原生会话已退出")
      // Only one probe at a time; a second call is rejected rather than queued.
      if (fenceProbe != null) return@runOnUiQueueThread promise.reject("CARRIER_FENCE_BUSY", "上一轮检查仍在运行")
      // `also` stores the probe before `run()`, so a completion callback fired inside `run()`
      // clears the slot after it was set, not before.
      CarrierFenceProbe(context, promise) { fenceProbe = null }.also { fenceProbe = it }.run()
    }
  }

  /**
   * 只验证离线合成样本，不读取当前屏幕。
   */
  @ReactMethod
  fun verifyObservationSample(promise: Promise) {
    // Runs on the calling thread, not the UI queue.
    try {
      // This node's text is a marker string; the check below fails if the rendered model contains
      // it.
      val left = UiNode(1, "", "SYNTHETIC_SECRET_DO_NOT_RENDER", null, "密码", null, Box(0, 0, 1080, 200), false, false, true, false, false, false, false, false, false, true, false, false, 0, null, null, null, null, emptyList())
      val button = UiNode(2, "", "本机合成按钮", null, null, null, Box(0, 200, 1080, 400), true, false, false, false, false, false, false, false, false, false, false, false, 0, null, null, null, null, emptyList())
      val root = UiNode(0, "", null, null, null, null, Box(0, 0, 1080, 1920), false, false, false, false, false, false, false, false, false, false, false, false, 0, null, null, null, null, listOf(left, button))
      val model = ObservationBoundary.render(ScreenInput(
        "synthetic", "合成样本", context.packageName, 1080, 1920, false,
        listOf(UiWindow(1, WindowKind.APP, context.packageName, null, Box(0, 0, 1080, 1920), root)),
      ))
      // A failed `check` throws `IllegalStateException`, which the catch turns into a rejection.
      check(!model.text.contains("SYNTHETIC_SECRET_DO_NOT_RENDER"))
      check(model.elementCount > 0)
      promise.resolve(Arguments.createMap().apply {
        putBoolean("passed", true)
        putBoolean("syntheticOnly", true)
        putBoolean("screenRead", false)
        putInt("elementCount", model.elementCount)
      })
    } catch (_: Exception) {
      promise.reject("OBSERVATION_SAMPLE_FAILED", "合成观察样本未通过；未读取真实屏幕")
    }
  }

  /** 原生解密器核对内置的附件向量。 */
  @ReactMethod
  fun verifyAttachmentVectors(promise: Promise) {
    try {
      val text = context.assets.open("fixtures/webcrypto_vectors.json").bufferedReader().use { it.readText() }
      // A fixture of the wrong shape throws on these casts and ends in the rejection below.
      val fixture = Json.parse(text) as Map<*, *>
      val vectors = fixture["vectors"] as List<*>
      for (raw in vectors) {
        val vector = raw as Map<*, *>
        // The blob uses the standard Base64 alphabet and the key the URL-safe one; feeding the
        // wrong alphabet throws.
        val blob = Base64.getDecoder().decode(vector["blob"] as String)
        val key = Base64.getUrlDecoder().decode(vector["key"] as String)
        try {
          check(AttachmentDecryptor.open(blob, key).contentEquals((vector["text"] as String).toByteArray(Charsets.UTF_8)))
        } finally {
          // The key bytes are zeroed even when decryption or the comparison throws.
          key.fill(0)
        }
      }
      promise.resolve(Arguments.createMap().apply {
        // An empty vector list still resolves as passed, with a count of 0.
        putInt("vectors", vectors.size)
        putBoolean("passed", true)
      })
    } catch (_: Exception) {
      promise.reject("ATTACHMENT_VECTOR_FAILED", "Kotlin 附件向量未通过")
    }
  }

  override fun invalidate() {
    invalidated = true
    // Cancel and stop are posted after the flag is set, so they run after any UI-queue work
    // already posted.
    context.runOnUiQueueThread { fenceProbe?.cancel(); ChiTuConnectionService.stopOwner(ownerId) }
    super.invalidate()
  }
}

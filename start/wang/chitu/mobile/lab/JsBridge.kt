package wang.chitu.mobile.lab

import android.Manifest
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import android.os.Looper
import com.facebook.react.ReactHost
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.uimanager.ThemedReactContext
import java.io.File
import java.time.Duration
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import standin.AndroidKeyStoreProvider
import standin.MediaStoreProvider
import standin.ProductServer

/**
 * JavaScript's part, played against the stand-in host: calls @ReactMethods by name, waits for
 * their promises while the main looper runs (Robolectric's clock kept in step with the wall
 * clock), and delivers each started-service intent to its service as Android would.
 */
class JsBridge(val activity: ActivityController<MainActivity>) {
  val host: ReactHost = (activity.get().application as MainApplication).reactHost

  class Call(val label: String) {
    @Volatile var outcome: String? = null
  }

  private val services = HashMap<String, ServiceController<out Service>>()
  private val lastStartId = HashMap<String, Int>()
  private var startIds = 0

  fun invoke(module: String, method: String, args: List<Any?>): Call {
    val call = Call("$module.$method")
    val promise = PromiseImpl(
      Callback { values -> call.outcome = "resolved " + json(values.getOrNull(0)) },
      Callback { values ->
        val error = (values[0] as ReadableMap).toHashMap()
        call.outcome = "rejected ${error["code"]} ${error["message"]}"
      },
    )
    host.callFunction(module, method, args, promise)
    return call
  }

  /** Calls and waits up to [ms]; the outcome line, or "pending". */
  fun call(module: String, method: String, vararg args: Any?, ms: Long = 5_000): String {
    val call = invoke(module, method, args.toList())
    pump(ms) { call.outcome != null }
    return call.outcome ?: "pending"
  }

  /** Runs the main looper and delivers started services for [ms] of wall time, or until [done]. */
  fun pump(ms: Long, done: () -> Boolean = { false }) {
    val deadline = System.nanoTime() + ms * 1_000_000
    var last = System.nanoTime()
    while (true) {
      val now = System.nanoTime()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
      last = now
      deliverServices()
      if (done() || now >= deadline) return
      Thread.sleep(5)
    }
  }

  /** Delivers started-service intents; a service that stopped itself at its latest start is destroyed. */
  fun deliverServices() {
    val application = RuntimeEnvironment.getApplication()
    while (true) {
      val intent = shadowOf(application).nextStartedService ?: break
      val name = intent.component!!.className
      @Suppress("UNCHECKED_CAST") val type = Class.forName(name) as Class<Service>
      val controller = services.getOrPut(name) { Robolectric.buildService(type, intent).create() }
      lastStartId[name] = ++startIds
      controller.withIntent(intent).startCommand(0, startIds)
    }
    services.entries.removeIf { (name, controller) ->
      val shadow = shadowOf(controller.get())
      val stopped = shadow.isStoppedBySelf && (shadow.stopSelfResultId == lastStartId[name] || shadow.stopSelfId == lastStartId[name])
      if (stopped) controller.destroy()
      stopped
    }
  }

  fun service(type: Class<out Service>): Service? = services[type.name]?.get()

  /** Mounts the view of manager [name] with [props] in MainActivity at [size] px and lets it load. */
  fun mount(name: String, props: Map<String, Any?>, size: Int = 240): View {
    val view = host.createView(name, ThemedReactContext(host.currentReactContext!!, activity.get()), props)
    activity.get().addContentView(view, ViewGroup.LayoutParams(size, size))
    pump(400)
    return view
  }

  /** What [view] draws now. */
  fun snapshot(view: View): Bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

  /** A 440 Hz tone at 16 kHz, PCM16, delivered as fast as a microphone would. */
  class Tone : ShadowAudioRecord.AudioRecordSource {
    private var sample = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
      Thread.sleep(sizeInBytes / 32L)
      for (i in 0 until sizeInBytes / 2) {
        val value = (8000 * sin(2 * Math.PI * 440 * sample++ / 16_000)).toInt()
        audioData[offsetInBytes + 2 * i] = value.toByte()
        audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
      }
      return sizeInBytes / 2 * 2
    }
  }

  companion object {
    /** The path a media player was given: Robolectric's DataSource keeps it private. */
    private fun path(source: DataSource) = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String

    /**
     * Sets up the device: the stand-ins of stubs/ (AndroidKeyStore, MediaStore, trust in the
     * stand-in server), a microphone that hears a tone in real time, media durations read from WAV
     * files, the microphone permission granted; then creates and resumes MainActivity, so that
     * MainApplication builds its React host.
     */
    fun launch(): JsBridge {
      AndroidKeyStoreProvider.install()
      Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(MediaStoreProvider.info())
      ProductServer.trust()
      forgetFileProviderRoots()
      ShadowAudioRecord.setSourceProvider { Tone() }
      ShadowMediaPlayer.setMediaInfoProvider { source -> MediaInfo(((File(path(source)).length() - 44) / 48).toInt(), 0) }
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
      return JsBridge(Robolectric.buildActivity(MainActivity::class.java).setup())
    }

    /**
     * FileProvider keeps the roots it resolved in a static cache, but Robolectric gives every test
     * a new cache folder: the roots of an earlier test are dropped.
     */
    fun forgetFileProviderRoots() {
      FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    /** [view] and all views inside it, in drawing order. */
    fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** JSON text of a value the bridge hands back (slashes left unescaped). */
    fun json(value: Any?): String = when (value) {
      null -> "null"
      is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
      is WritableArray -> JSONArray(value.toArrayList()).toString()
      else -> JSONObject.wrap(value).let { if (it is String) JSONObject.quote(it) else it.toString() }
    }.replace("\\/", "/")
  }
}

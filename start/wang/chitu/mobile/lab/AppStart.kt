package wang.chitu.mobile.lab

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.ProductServer
import wang.chitu.mobile.lab.pet.Json

/**
 * The app's start under Robolectric (Android's host here): creates and resumes MainActivity, then
 * plays the lines of the file named by -Dscript. `Module.method [JSON args]` calls a method and
 * prints its outcome ("$name" in an argument stands for that field of the last resolved objects,
 * "$server" for the stand-in server); host lines: pause, resume, wait <ms>, fill <name> <count>, deepy <JSON props> <PNG file> (mount or update the pet view and write
 * what it draws), deepy drop, a11y (connect the accessibility service), screen <JSON file>, press <text> (a button of the
 * front activity), photo <file> (the camera's), notification [<title>] (print the carrier's, press an action).
 * An activity of this app that a call starts opens over the one before, as Android would: what it shows, its toasts and
 * its finishing are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PhoneScreen.Device::class, PhoneScreen.Capture::class])
class AppStart {
  @Test fun run() {
    val script = File(System.getProperty("script") ?: "start/example.txt")
    val bridge = JsBridge.launch()
    val activity = bridge.activity
    val host = bridge.host
    host.currentReactContext!!.eventListener = { name, data -> println("event $name ${JsBridge.json(data)}") }
    val pending = mutableListOf<JsBridge.Call>()
    val server = ProductServer.start()
    val memory = HashMap<String, Any?>(mapOf("server" to server.url("")))
    var deepy: View? = null
    var phone: PhoneScreen? = null
    val app = activity.get().application
    // The activities of this app opened over MainActivity, the front one last.
    val opened = ArrayList<ActivityController<out Activity>>()
    var toasts = ShadowToast.shownToastCount()
    fun report() = pending.removeIf { call -> call.outcome?.also { println("${call.label} $it") } != null }
    fun open(intent: Intent) {
      val name = intent.component?.takeIf { it.packageName == app.packageName && it.className != MainActivity::class.java.name }?.className ?: return
      (opened.lastOrNull() ?: activity).pause()
      @Suppress("UNCHECKED_CAST") val shown = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().also(opened::add).get()
      println("shows " + JsBridge.views(shown.window.decorView).filterIsInstance<TextView>().joinToString(" | ") { view ->
        val text = view.text.lines().first() + if (view.text.contains('\n')) " …" else ""
        if (view is Button) "[$text]" else text
      })
    }
    for (raw in script.readLines()) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      val word = line.substringBefore(' ')
      val rest = line.substringAfter(' ', "").trim()
      when (word) {
        "pause" -> activity.pause()
        "resume" -> activity.resume()
        "wait" -> bridge.pump(rest.toLong())
        // fill <name> <count>: "$name" becomes Base64 of <count> bytes of text, for artifact chunks.
        "fill" -> memory[rest.substringBefore(' ')] = Base64.getEncoder().encodeToString(ByteArray(rest.substringAfter(' ').toInt()) { "ChiTu lab\n"[it % 10].code.toByte() })
        // press <text>: presses that button of the front activity and waits for what it does.
        "press" -> JsBridge.views((opened.lastOrNull()?.get() ?: activity.get()).window.decorView).filterIsInstance<Button>().firstOrNull { it.text == rest }?.let {
          it.performClick()
          bridge.pump(2_000) { ShadowToast.shownToastCount() > toasts || opened.lastOrNull()?.get()?.isFinishing == true || shadowOf(app).peekNextStartedActivity() != null }
        } ?: println("no button $rest")
        // photo <file>: the camera writes that file into the cache's Camera folder; "$photo" is its file:// URI.
        "photo" -> memory["photo"] = Uri.fromFile(File(rest).copyTo(File(File(app.cacheDir, "Camera"), File(rest).name), true)).toString().also { println("photo $it") }
        // notification [<title>]: prints the carrier's notification; a title presses that action (the notification's own title, the notification).
        "notification" -> shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.ifEmpty { println("no notification"); emptyList() }.forEach { posted ->
          val title = posted.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
          println("notification $title | ${posted.extras.getCharSequence(Notification.EXTRA_TEXT)} | " + posted.actions.orEmpty().joinToString(" | ") { "[${it.title}]" })
          (posted.actions.orEmpty().firstOrNull { it.title.toString() == rest }?.actionIntent ?: posted.contentIntent.takeIf { rest == title })?.send()
        }
        "a11y" -> phone = PhoneScreen()
        // screen <JSON file>: lays the device's windows and node trees (see PhoneScreen).
        "screen" -> (phone ?: PhoneScreen().also { phone = it }).lay(JSONObject(File(rest).readText()))
        "deepy" -> if (rest == "drop") {
          deepy?.let { host.dropView("ChiTuDeepy", it) }
          deepy = null
        } else {
          // deepy <JSON props> <PNG file>: mounts the pet view (or updates its props) and writes what it draws.
          @Suppress("UNCHECKED_CAST") val props = Json.parse(rest.substringBeforeLast(' ')) as Map<String, Any?>
          val view = deepy?.also { host.updateView("ChiTuDeepy", it, props); bridge.pump(400) } ?: bridge.mount("ChiTuDeepy", props)
          deepy = view
          val file = File(rest.substringAfterLast(' ')).absoluteFile.also { it.parentFile.mkdirs() }
          file.outputStream().use { bridge.snapshot(view).compress(Bitmap.CompressFormat.PNG, 100, it) }
          println("wrote $file")
        }
        else -> {
          val call = try {
            val args = (Json.parse(rest.ifEmpty { "[]" }) as List<*>).map { substitute(it, memory) }
            bridge.invoke(word.substringBefore('.'), word.substringAfter('.'), args)
          } catch (error: Exception) {
            println("error $error")
            continue
          }
          bridge.pump(5_000) { call.outcome != null }
          println(call.outcome ?: "pending")
          call.outcome?.removePrefix("resolved ")?.takeIf { it.startsWith("{") }?.let { JSONObject(it) }?.let { result -> result.keys().forEach { memory[it] = result.get(it) } }
          if (call.outcome == null) pending.add(call)
        }
      }
      bridge.pump(50)
      report()
      phone?.clicks?.apply { forEach { println("clicked $it") } }?.clear()
      while (true) {
        val started = shadowOf(app).nextStartedActivity ?: break
        println("started " + (started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started))
        open(started)
      }
      if (ShadowToast.shownToastCount() > toasts) println("toast ${ShadowToast.getTextOfLatestToast()}")
      toasts = ShadowToast.shownToastCount()
      opened.lastOrNull()?.takeIf { it.get().isFinishing }?.let { finished ->
        println("finished")
        opened.remove(finished.pause().stop().destroy())
        (opened.lastOrNull() ?: activity).resume()
      }
    }
    bridge.pump(2_000) { pending.isEmpty() }
    report()
    server.stop()
  }

  /** "$name" stands for that value of the last resolved objects (or the stand-in server's URL); inside a string, for its text. */
  private fun substitute(value: Any?, memory: Map<String, Any?>): Any? {
    val text = value as? String ?: return value
    reference.matchEntire(text)?.let { if (it.groupValues[1] in memory) return memory[it.groupValues[1]] }
    return reference.replace(text) { memory[it.groupValues[1]]?.toString() ?: it.value }
  }

  private val reference = Regex("\\$(\\w+)")
}

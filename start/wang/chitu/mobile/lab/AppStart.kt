package wang.chitu.mobile.lab

import android.graphics.Bitmap
import android.view.View
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (Android's host here): creates and resumes MainActivity, then
 * plays the lines of the file named by -Dscript. `Module.method [JSON args]` calls a method and
 * prints its outcome (an argument "$name" stands for that field of the last resolved object); host lines:
 * pause, resume, wait <ms>, deepy <JSON props> <PNG file> (mount or update the pet view and write
 * what it draws), deepy drop.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
  @Test fun run() {
    val script = File(System.getProperty("script") ?: "start/example.txt")
    val bridge = JsBridge.launch()
    val activity = bridge.activity
    val host = bridge.host
    host.currentReactContext!!.eventListener = { name, data -> println("event $name ${JsBridge.json(data)}") }
    val pending = mutableListOf<JsBridge.Call>()
    val memory = HashMap<String, Any?>()
    var deepy: View? = null
    fun report() = pending.removeIf { call -> call.outcome?.also { println("${call.label} $it") } != null }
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
        "deepy" -> if (rest == "drop") {
          deepy?.let { host.dropView("ChiTuDeepy", it) }
          deepy = null
        } else {
          // deepy <JSON props> <PNG file>: mounts the pet view (or updates its props) and writes what it draws.
          @Suppress("UNCHECKED_CAST") val props = JsBridge.plain(JSONObject(rest.substringBeforeLast(' '))) as Map<String, Any?>
          val view = deepy?.also { host.updateView("ChiTuDeepy", it, props); bridge.pump(400) } ?: bridge.mount("ChiTuDeepy", props)
          deepy = view
          val file = File(rest.substringAfterLast(' ')).absoluteFile.also { it.parentFile.mkdirs() }
          file.outputStream().use { bridge.snapshot(view).compress(Bitmap.CompressFormat.PNG, 100, it) }
          println("wrote $file")
        }
        else -> {
          val call = try {
            // A string "$name" stands for that field of the last resolved object that had it.
            val args = (JsBridge.plain(JSONArray(rest.ifEmpty { "[]" })) as List<*>).map { (it as? String)?.takeIf { it.startsWith("$") }?.let { memory[it.drop(1)] } ?: it }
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
    }
    bridge.pump(2_000) { pending.isEmpty() }
    report()
  }
}

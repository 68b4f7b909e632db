/*
 * Keeps the laid JSON in `screen` and rebuilds every window and node from it on each `show()`, so
 * the node objects the service reads are always fresh. Scroll positions survive a rebuild in
 * `pages`, keyed by a node's position path in the layout. Every rebuild and every handled node
 * action reports a window-content change straight to the service. A screenshot carries only the
 * display size in its buffer; `Capture` paints the pixels from the connected service's windows
 * when that buffer is wrapped into a Bitmap.
 */
package wang.chitu.mobile.lab

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityService.ScreenshotResult
import android.accessibilityservice.AccessibilityService.TakeScreenshotCallback
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.HardwareBuffer
import android.os.Handler
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
import android.view.accessibility.AccessibilityWindowInfo
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Executor
import wang.chitu.mobile.lab.phone.a11y.PhoneObservationService

/**
 * The device's screen for the phone jobs, carried by Robolectric's accessibility shadows: connects
 * the accessibility service and lays windows and node trees from JSON. A node's actions change the
 * screen as a device would: set text writes the text, a scroll turns its list to the next of its
 * "pages", and every action sends an accessibility event. With [Device] and [Capture] registered
 * (`@Config(shadows = ...)`), a screenshot shows the laid nodes and a tap gesture clicks the
 * clickable node under it; [clicks] keeps the label of each clicked node.
 */
class PhoneScreen {
  /**
   * `Device.dispatchGesture` only clicks when the shadow's own `dispatchGesture` accepts the
   * gesture, which needs this flag.
   */
  val service: PhoneObservationService = Robolectric.buildService(PhoneObservationService::class.java).create().get().also {
    shadowOf(it).setCanDispatchGestures(true)
    // `create()` alone does not connect an accessibility service, so the protected
    // `onServiceConnected` is called by reflection, as the system would after binding.
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
  }
  /**
   * Each entry is the clicked node's "text", else its "desc", else an empty string; entries are
   * appended in click order and never cleared, not even by `lay`.
   */
  val clicks = ArrayList<String>()
  private var screen = JSONObject()
  /**
   * Maps a node path such as "0" or "0.2" to its current page; a missing path means page 0. `lay`
   * clears it, so a new layout starts every list on its first page.
   */
  private val pages = HashMap<String, Int>()

  /** Lays [json]: optional "qualifiers" (the display), "apps" to install, and "windows" top first. */
  fun lay(json: JSONObject) {
    screen = json
    pages.clear()
    // Display qualifiers set the real metrics that `Device.takeScreenshot` reads, so they also set
    // the screenshot's size.
    json.optString("qualifiers").takeIf { it.isNotEmpty() }?.let(RuntimeEnvironment::setQualifiers)
    json.optJSONArray("apps")?.let(::install)
    show()
  }

  private fun show() {
    val windows = screen.getJSONArray("windows")
    shadowOf(service).setWindows((0 until windows.length()).map { index ->
      val spec = windows.getJSONObject(index)
      AccessibilityWindowInfo.obtain().also { window ->
        shadowOf(window).setId(spec.optInt("id", index + 1))
        // Layers count down from the top: with three windows they are 3, 2, 1, so index 0 is the
        // front window.
        shadowOf(window).setLayer(windows.length() - index)
        // Any type other than "app" (the default) or "ime" becomes a system window.
        shadowOf(window).setType(mapOf("app" to AccessibilityWindowInfo.TYPE_APPLICATION, "ime" to AccessibilityWindowInfo.TYPE_INPUT_METHOD)[spec.optString("type", "app")] ?: AccessibilityWindowInfo.TYPE_SYSTEM)
        shadowOf(window).setTitle(spec.optString("title"))
        shadowOf(window).setBoundsInScreen(rect(spec.getJSONArray("bounds")))
        // The root's path is the window index, so node paths never clash across windows. "package"
        // is required only when there is a root.
        spec.optJSONObject("root")?.let { shadowOf(window).setRoot(node(it, spec.getString("package"), "$index")) }
      }
    })
    // The event names the front window's package, or an empty string if it has none.
    event(screen.getJSONArray("windows").getJSONObject(0).optString("package"))
  }

  /**
   * The event is handled synchronously on the caller's thread, not through a looper.
   */
  private fun event(packageName: String) = service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).also { it.packageName = packageName })

  private fun rect(bounds: JSONArray) = Rect(bounds.getInt(0), bounds.getInt(1), bounds.getInt(2), bounds.getInt(3))

  private fun node(spec: JSONObject, packageName: String, path: String): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
    this.packageName = packageName
    className = spec.optString("class", "android.view.View")
    // Empty or missing strings become null, so absent fields read as null on the node.
    text = spec.optString("text").ifEmpty { null }
    contentDescription = spec.optString("desc").ifEmpty { null }
    hintText = spec.optString("hint").ifEmpty { null }
    viewIdResourceName = spec.optString("id").ifEmpty { null }
    setBoundsInScreen(rect(spec.getJSONArray("bounds")))
    isVisibleToUser = true
    isEnabled = spec.optBoolean("enabled", true)
    isClickable = spec.optBoolean("clickable")
    isEditable = spec.optBoolean("editable")
    isPassword = spec.optBoolean("password")
    isCheckable = spec.optBoolean("checkable")
    isChecked = spec.optBoolean("checked")
    isFocused = spec.optBoolean("focused")
    val listPages = spec.optJSONArray("pages")
    isScrollable = listPages != null
    if (isClickable) addAction(AccessibilityAction.ACTION_CLICK)
    if (isEditable) addAction(AccessibilityAction.ACTION_SET_TEXT)
    // With three pages: page 0 offers only scroll forward, page 1 both directions, and page 2 only
    // backward.
    val page = pages[path] ?: 0
    if (listPages != null && page + 1 < listPages.length()) addAction(AccessibilityAction.ACTION_SCROLL_FORWARD)
    if (listPages != null && page > 0) addAction(AccessibilityAction.ACTION_SCROLL_BACKWARD)
    // A node with "pages" shows the children of its current page and ignores "children".
    val children = listPages?.getJSONArray(page) ?: spec.optJSONArray("children") ?: JSONArray()
    for (i in 0 until children.length()) shadowOf(this).addChild(node(children.getJSONObject(i), packageName, "$path.$i"))
    // The listener captures `page` as it was when this node was built; a successful scroll
    // rebuilds every node through `show()`, so the next listener sees the new page.
    shadowOf(this).setOnPerformActionListener { action, arguments ->
      when (action) {
        AccessibilityNodeInfo.ACTION_CLICK -> clicks.add(spec.optString("text").ifEmpty { spec.optString("desc") })
        // Only this node object changes, not the JSON, so a later rebuild (after a scroll, for
        // example) shows the laid text again.
        AccessibilityNodeInfo.ACTION_SET_TEXT -> text = arguments?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> {
          val next = page + if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) 1 else -1
          if (listPages == null || next !in 0 until listPages.length()) return@setOnPerformActionListener false
          pages[path] = next
          show()
          return@setOnPerformActionListener true
        }
      }
      // Reached by a click, by set text and by any other action id; each returns true.
      event(packageName)
      true
    }
  }

  /** Installs each app with a launcher activity and intent filters for its "actions" and "schemes". */
  private fun install(apps: JSONArray) {
    val manager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    for (i in 0 until apps.length()) {
      val app = apps.getJSONObject(i)
      val name = app.getString("package")
      // Every app gets one activity, "<package>.Main", which receives all of its intent filters.
      val component = ComponentName(name, "$name.Main")
      manager.installPackage(PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = app.getString("label") } })
      manager.addActivityIfNotPresent(component).apply { exported = true; nonLocalizedLabel = app.getString("label") }
      manager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
      val actions = app.optJSONArray("actions") ?: JSONArray()
      // Each action gets its own filter with DEFAULT and BROWSABLE and all of the app's schemes.
      // Schemes with no actions register nothing.
      for (a in 0 until actions.length()) manager.addIntentFilterForActivity(component, IntentFilter(actions.getString(a)).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        app.optJSONArray("schemes")?.let { schemes -> for (s in 0 until schemes.length()) addDataScheme(schemes.getString(s)) }
      })
    }
  }

  /** The device's side of the accessibility service: screenshots of the display, timed by the uptime clock, and taps. */
  @Implements(AccessibilityService::class)
  class Device : ShadowAccessibilityService() {
    @RealObject private lateinit var service: AccessibilityService

    @Implementation
    override fun takeScreenshot(displayId: Int, executor: Executor, callback: TakeScreenshotCallback) {
      val display = DisplayMetrics().also { service.getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(it) }
      // The buffer holds no drawn pixels; `Capture.wrapHardwareBuffer` takes only its width and
      // height.
      val buffer = HardwareBuffer.create(display.widthPixels, display.heightPixels, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
      // The constructor is not public, so it is reached by reflection; the timestamp is the
      // current uptime.
      val result = ReflectionHelpers.callConstructor(
        ScreenshotResult::class.java, ClassParameter.from(HardwareBuffer::class.java, buffer),
        ClassParameter.from(ColorSpace::class.java, ColorSpace.get(ColorSpace.Named.SRGB)), ClassParameter.from(Long::class.javaPrimitiveType, SystemClock.uptimeMillis()),
      )
      // The callback runs on the executor the caller gave.
      executor.execute { callback.onSuccess(result) }
    }

    /** A tap goes to the front window under it, where the innermost clickable node under it is clicked. */
    @Implementation
    override fun dispatchGesture(gesture: GestureDescription, callback: AccessibilityService.GestureResultCallback?, handler: Handler?): Boolean {
      if (!super.dispatchGesture(gesture, callback, handler)) return false
      // The point is the top-left of the first stroke's path bounds: for a tap, the tap point; for
      // a swipe, the corner of its bounding box.
      val point = RectF().also { gesture.getStroke(0).path.computeBounds(it, true) }
      val (x, y) = point.left.toInt() to point.top.toInt()
      // Only the first window that contains the point is searched, so a tap over a front window
      // never falls through, even if nothing there is clickable. It still returns true when
      // nothing is clicked.
      service.windows.firstOrNull { Rect().also(it::getBoundsInScreen).contains(x, y) }?.root?.let { under(it, x, y) }?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
      return true
    }

    private fun under(node: AccessibilityNodeInfo, x: Int, y: Int): AccessibilityNodeInfo? {
      if (!Rect().also(node::getBoundsInScreen).contains(x, y)) return null
      // Children are tried last to first, so the later sibling wins where siblings overlap. A
      // child outside its parent's bounds is never reached. `Rect.contains` excludes the right and
      // bottom edges: bounds [0,0,100,50] miss a tap at (100,10).
      return (node.childCount - 1 downTo 0).firstNotNullOfOrNull { node.getChild(it)?.let { child -> under(child, x, y) } } ?: node.takeIf { it.isClickable }
    }
  }

  /**
   * The screenshot's pixels: the windows of the connected service, bottom first; clickable nodes filled blue, fields
   * white, the rest outlined. It stands in for NATIVE graphics' bitmap shadow, whose other methods it keeps.
   */
  @Implements(Bitmap::class, callNativeMethodsByDefault = true)
  class Capture : ShadowNativeBitmap() {
    companion object {
      /**
       * The buffer's contents and the color space are ignored; the pixels are drawn fresh from the
       * current windows.
       */
      @JvmStatic @Implementation
      fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap = Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888).also { bitmap ->
        val canvas = Canvas(bitmap).apply { drawColor(Color.rgb(236, 239, 241)) }
        val fill = Paint()
        val outline = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.rgb(69, 90, 100) }
        fun draw(node: AccessibilityNodeInfo) {
          val bounds = Rect().also(node::getBoundsInScreen)
          fill.color = if (node.isEditable) Color.WHITE else Color.rgb(25, 118, 210)
          // Clickable nodes are filled blue, editable nodes white (checked first, so a clickable
          // field is white), and the rest are outlined. Parents are drawn before their children,
          // so children cover them.
          canvas.drawRect(bounds, if (node.isClickable || node.isEditable) fill else outline)
          for (i in 0 until node.childCount) node.getChild(i)?.let(::draw)
        }
        // Bottom window first, so front windows paint over the ones behind. With no connected
        // service the bitmap is only the background.
        PhoneObservationService.connected?.windows.orEmpty().asReversed().forEach { it.root?.let(::draw) }
      }
    }
  }
}

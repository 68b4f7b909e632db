/*
 * Renders one frame of a whale sprite sheet, scaled to fit the view, and advances it with a
 * main-looper timer. Sheets load once on a single worker thread and are posted back to the main
 * looper. Setters, visibility, scroll, layout and host lifecycle changes all funnel into refresh,
 * which cancels the queued tick and then loads, draws or stops. Detach and dispose bump generation
 * so that a load still running is discarded, and dispose also shuts the worker down.
 */
package wang.chitu.mobile.lab.pet

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.Executors
import kotlin.math.min

// Draws the Deepy whale sprite; animation only runs while the view is on screen and the host is active.
class ChiTuDeepyView(context: Context) :
  View(context),
  LifecycleEventListener {
  private val main = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Asset paths passed through this mapping lose a leading assets/ prefix.
   */
  private val source = PetSprites(context) { it.removePrefix("assets/") }
  private val player = PetPlayer()
  private var loaded: PetSprites.Loaded? = null
  private var loading = false
  private var disposed = false
  /**
   * Bumped on detach and dispose; a load compares it with the value it captured to tell whether
   * its result is still wanted.
   */
  private var generation = 0L
  private var state = "idle"
  private var enabled = true
  private var reduced = true
  private var hostActive = true
  private var picture: PetPlayer.Frame? = null
  private var observedTree: ViewTreeObserver? = null
  private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
  private val src = Rect()
  private val dst = RectF()
  private val visibleClip = Rect()

  private val scrollListener = ViewTreeObserver.OnScrollChangedListener { refresh() }
  private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { refresh() }
  private val tick = Runnable { drawNext() }

  init {
    contentDescription = "Deepy 小鲸鱼"
    // Kept out of the accessibility tree.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
  }

  // Unknown states fall back to idle.
  fun setPetState(value: String) {
    // Repeating the current state returns early so the running animation is not restarted.
    val next = if (value in PetPack.STATES) value else "idle"
    if (next == state) {
      return
    }
    state = next
    resetPlayer()
    refresh()
  }

  fun setPetVisible(value: Boolean) {
    enabled = value
    refresh()
  }

  fun setReducedMotion(value: Boolean) {
    reduced = value
    player.still = value
    refresh()
  }

  private fun eligible(): Boolean {
    if (!(!disposed && isAttachedToWindow && enabled && hostActive && windowVisibility == VISIBLE && isShown)) {
      return false
    }
    // Only animate while some part of the view is actually on screen.
    if (!getLocalVisibleRect(visibleClip)) {
      return false
    }
    return !visibleClip.isEmpty
  }

  private fun resetPlayer() {
    val pack = loaded?.pack ?: return
    // Only idle and sleeping receive the idle pool; every other state passes null.
    val idle = if (state == "idle" || state == "sleeping") pack.idlePool else null
    player.setState(
      pack.primary(state, 0),
      idle,
      pack.bonusOf(state, 0),
      SystemClock.uptimeMillis(),
    )
    // Set again after setState so the reduced-motion choice survives a state change.
    player.still = reduced
  }

  private fun refresh() {
    // Cancelling first keeps at most one tick queued; when not eligible the view is only
    // invalidated, which halts animation and leaves onDraw to decide what remains.
    main.removeCallbacks(tick)
    if (!eligible()) {
      invalidate()
      return
    }
    if (loaded == null) {
      load()
    } else {
      drawNext()
    }
  }

  private fun load() {
    // Only one load runs at a time, and none starts after dispose.
    if (loading || disposed) {
      return
    }
    loading = true
    val token = generation
    worker.execute {
      val bundle =
        source.load("deepy-whale", worker) { pack ->
          pack.screenScale(PetSize.LARGE, resources.displayMetrics.density).coerceAtMost(4f)
        }
      // Warm the resident sheets on the worker before publishing to the UI thread.
      bundle?.warmResident()
      main.post {
        // A detach or dispose since the load began has changed generation, so the new bundle is
        // released instead of installed.
        if (disposed || generation != token || !isAttachedToWindow) {
          bundle?.release()
          return@post
        }
        loading = false
        loaded?.release()
        loaded = bundle
        resetPlayer()
        // A null bundle ends here, because calling refresh would start another load at once.
        if (bundle != null) {
          refresh()
        }
      }
    }
  }

  private fun drawNext() {
    main.removeCallbacks(tick)
    if (!eligible()) {
      return
    }
    val bundle = loaded ?: return
    val frame = player.frame(SystemClock.uptimeMillis())
    if (frame == null) {
      return
    }
    // When this animation's sheet is not ready it is requested, and drawing resumes from the
    // callback only if the view is still eligible.
    if (bundle.sheet(frame.anim) == null) {
      bundle.request(frame.anim) {
        if (eligible()) {
          drawNext()
        }
      }
      return
    }
    picture = frame
    invalidate()
    if (!reduced) {
      // Reduced motion keeps the still frame with no follow-up tick; otherwise the next tick waits
      // at least 16 ms.
      frame.nextInMs?.let { main.postDelayed(tick, it.coerceAtLeast(16L)) }
    }
  }

  override fun onDraw(canvas: Canvas) {
    if (!enabled) {
      return
    }
    val bundle = loaded ?: return
    val frame = picture ?: return
    val sheet = bundle.sheet(frame.anim) ?: return
    val cell = frame.anim.frames.getOrNull(frame.index) ?: return
    // Source cell in sheet pixels: with 4 columns, cell 6 is column 2, row 1, and a 100×80 box at
    // perLogical 2 gives src 400,160 to 600,320.
    val frameW = (frame.anim.box.w * sheet.perLogical).toInt()
    val frameH = (frame.anim.box.h * sheet.perLogical).toInt()
    val column = cell.cell % frame.anim.cols
    val row = cell.cell / frame.anim.cols
    src.set(column * frameW, row * frameH, (column + 1) * frameW, (row + 1) * frameH)
    // A cell reaching past the bitmap's edges is skipped rather than drawn.
    if (src.right > sheet.bitmap.width || src.bottom > sheet.bitmap.height) {
      return
    }
    // Fits the pack canvas inside the view and centres it: a 300×200 view with a 150×150 canvas
    // gives scale 1.33, left 50, top 0.
    val scale =
      min(width.toFloat() / bundle.pack.canvasW, height.toFloat() / bundle.pack.canvasH)
    val left = (width - bundle.pack.canvasW * scale) / 2f
    val top = (height - bundle.pack.canvasH * scale) / 2f
    dst.set(
      left + frame.anim.box.x * scale,
      top + frame.anim.box.y * scale,
      left + frame.anim.box.right * scale,
      top + frame.anim.box.bottom * scale,
    )
    canvas.drawBitmap(sheet.bitmap, src, dst, paint)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    (context as? ReactContext)?.addLifecycleEventListener(this)
    // Clearing first prevents double registration on reattach; the observer is stored because the
    // one returned later may differ.
    removeGeometryListeners()
    observedTree = viewTreeObserver
    observedTree?.addOnScrollChangedListener(scrollListener)
    observedTree?.addOnGlobalLayoutListener(layoutListener)
    refresh()
  }

  private fun removeGeometryListeners() {
    // Removing listeners from an observer that is no longer alive throws, so a dead observer is
    // only dropped.
    observedTree?.let { tree ->
      if (tree.isAlive) {
        tree.removeOnScrollChangedListener(scrollListener)
        tree.removeOnGlobalLayoutListener(layoutListener)
      }
    }
    observedTree = null
  }

  override fun onDetachedFromWindow() {
    (context as? ReactContext)?.removeLifecycleEventListener(this)
    removeGeometryListeners()
    // Invalidates any load in flight; loading is cleared so that the next attach can start a new
    // one.
    generation++
    main.removeCallbacks(tick)
    picture = null
    loaded?.release()
    loaded = null
    loading = false
    super.onDetachedFromWindow()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (ready) {
      refresh()
    }
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    if (ready) {
      refresh()
    }
  }

  override fun onHostPause() {
    hostActive = false
    refresh()
  }

  override fun onHostResume() {
    hostActive = true
    refresh()
  }

  override fun onHostDestroy() {
    dispose()
  }

  /**
   * A second call returns at once; after the worker shuts down no further load is queued, since
   * load checks disposed first.
   */
  fun dispose() {
    if (disposed) {
      return
    }
    disposed = true
    generation++
    main.removeCallbacks(tick)
    removeGeometryListeners()
    (context as? ReactContext)?.removeLifecycleEventListener(this)
    loaded?.release()
    loaded = null
    picture = null
    worker.shutdown()
  }

  /**
   * Declared last, so it still holds the JVM default false while the View superclass constructor
   * runs, and a visibility callback in that window skips refresh before the fields above exist.
   */
  private var ready = true
}

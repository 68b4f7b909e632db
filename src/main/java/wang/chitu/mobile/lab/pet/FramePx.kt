/*
 * Integer pixel rectangle with half-open edges, used for unions, containment tests and placement
 * at a window position.
 */
package wang.chitu.mobile.lab.pet

import kotlin.math.max
import kotlin.math.min

data class FramePx(val left: Int, val top: Int, val right: Int, val bottom: Int) {
  val width: Int get() = right - left
  val height: Int get() = bottom - top

  fun union(o: FramePx) = FramePx(min(left, o.left), min(top, o.top), max(right, o.right), max(bottom, o.bottom))

  fun contains(o: FramePx) = o.left >= left && o.top >= top && o.right <= right && o.bottom <= bottom

  /**
   * The point test excludes the right and bottom edges, so x equal to right is outside.
   */
  fun contains(x: Float, y: Float) = x >= left && x < right && y >= top && y < bottom

  /** Absolute screen rectangle for a window placed at [rest]. */
  fun at(rest: WindowPos) =
    ScreenRect(rest.x + left, rest.y + top, rest.x + right, rest.y + bottom)
}

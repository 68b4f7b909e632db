package wang.chitu.mobile.lab.phone.a11y

import kotlin.math.max
import kotlin.math.min

/** 屏幕像素矩形，右、下边不含；按值比较。 */
data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val isEmpty: Boolean get() = right <= left || bottom <= top
    val centerX: Int get() = (left + right) / 2
    val centerY: Int get() = (top + bottom) / 2
    val area: Long get() = if (isEmpty) 0 else (right - left).toLong() * (bottom - top)

    /** 交集；不相交时为空盒。 */
    fun intersect(o: Box) = Box(max(left, o.left), max(top, o.top), min(right, o.right), min(bottom, o.bottom))

    /** 纵向重叠占较矮一方高度的比例，0..1。 */
    fun rowOverlap(o: Box): Double {
        val shorter = min(bottom - top, o.bottom - o.top)
        if (shorter <= 0) return 0.0
        return (min(bottom, o.bottom) - max(top, o.top)).coerceAtLeast(0).toDouble() / shorter
    }
}

package wang.chitu.mobile.lab.pet

import kotlin.math.max
import kotlin.math.min

/** 逻辑坐标里的矩形盒。 */
data class PetBox(val x: Float, val y: Float, val w: Float, val h: Float) {
    val right: Float get() = x + w
    val bottom: Float get() = y + h

    fun union(o: PetBox): PetBox {
        val left = min(x, o.x)
        val top = min(y, o.y)
        return PetBox(left, top, max(right, o.right) - left, max(bottom, o.bottom) - top)
    }
}

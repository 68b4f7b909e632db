/*
 * Distinct powers of two, so directions combine into one Int mask.
 */
package wang.chitu.mobile.lab.phone.a11y

/** 滚动方向位标志。 */
object Scroll {
    const val FORWARD = 1
    const val BACKWARD = 2
    const val UP = 4
    const val DOWN = 8
    const val LEFT = 16
    const val RIGHT = 32
}

/*
 * Maps a point given on a 0 to 1000 scale on each axis to a pixel inside a frame of the given
 * size.
 */
package wang.chitu.mobile.lab.phone.a11y

internal object VisualCoordinates {
    fun point(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ): Pair<Int, Int> {
        require(x in 0..1000)
        require(y in 0..1000)
        require(width in 1..16384)
        require(height in 1..16384)
        // The last pixel is size-1, so with width 1080, x=1000 gives 1079 and x=500 gives 539 by
        // integer division.
        return Pair(x * (width - 1) / 1000, y * (height - 1) / 1000)
    }
}

package wang.chitu.mobile.lab.pet

/** 一帧：sheet 上的格子序号与停留毫秒。 */
data class PetFrame(val cell: Int, val ms: Int)

/** 一条动画：sheet 文件、格子尺寸、每行列数、盒与帧序列。 */
data class PetAnimation(
    val name: String,
    val sheet: String,
    val frameW: Int,
    val frameH: Int,
    val cols: Int,
    val box: PetBox,
    val frames: List<PetFrame>,
    val loop: Boolean = true,
) {
    /** 一轮的总时长。 */
    val totalMs: Long = frames.sumOf { it.ms.toLong() }

    /** sheet 上用到的格子数：最大格子序号加一。 */
    val cells: Int = (frames.maxOfOrNull { it.cell } ?: 0) + 1

    /** 格子占的行数。 */
    val rows: Int = (cells + cols - 1) / cols
}

/** 一轮里换播的动画及其几率。 */
data class PetBonus(val anims: List<PetAnimation>, val chance: Float)

/** 窗口的全局位置。 */
data class WindowPos(val x: Int, val y: Int)

/** 屏幕上的绝对矩形。 */
data class ScreenRect(val left: Int, val top: Int, val right: Int, val bottom: Int)

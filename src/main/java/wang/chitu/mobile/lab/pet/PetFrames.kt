/*
 * Turns a pet's box-unit geometry into integer pixel rectangles whose origin is the rest box's
 * top-left, scaling by k and rounding. The stored frames are all fixed at construction and built
 * with place(). Every stored frame except body is a union with rest, so each of them contains
 * rest. frameFor chooses the window's frame for the current animation, and windowAt and restOf
 * shift positions by that frame's offset.
 */
package wang.chitu.mobile.lab.pet

import kotlin.math.roundToInt

/**
 * 每只宠物的空间几何。所有像素量都按比例 k 统一换到以 [restBox] 为原点的“框局部 px”，
 * 全是纯几何函数，无平台依赖。
 */
class PetFrames(
    /** 静止框，唯一原点 */
    val restBox: PetBox,
    /** 缩放比例：框单位 → px */
    val k: Float,
    private val heldAnim: PetAnimation?,
    grownAnims: Collection<PetAnimation> = emptyList(),
    bodyBox: PetBox = restBox,
    hitBoxes: Map<String, PetBox> = emptyMap(),
) {
    /**
     * The offset is measured from restBox's origin and then scaled. Right and bottom add a
     * separately rounded size, so the width does not drift with position. For example, restBox at
     * (10,20) with k=2 and b=(12,18,5,3) gives left 4, top -4, right 14 and bottom 2.
     */
    fun place(b: PetBox): FramePx {
        val left = ((b.x - restBox.x) * k).roundToInt()
        val top = ((b.y - restBox.y) * k).roundToInt()
        return FramePx(left, top, left + (b.w * k).roundToInt(), top + (b.h * k).roundToInt())
    }

    fun cell(a: PetAnimation): FramePx = place(a.box)

    /** 静止框：原点 (0, 0)，尺寸为 restBox 按 k 缩放 */
    val rest: FramePx = FramePx(0, 0, (restBox.w * k).roundToInt(), (restBox.h * k).roundToInt())

    /** 身体框（bodyBox 换算到静止框坐标） */
    val body: FramePx = place(bodyBox)

    /** 身体框 ∪ 当前动画的格子；无动画时为身体框 */
    fun art(shown: PetAnimation?): FramePx = shown?.let { body.union(cell(it)) } ?: body

    /** 按住时的框：静止框 ∪ 拖拽动画的格子 */
    val held: FramePx = heldAnim?.let { rest.union(cell(it)) } ?: rest

    /** 各动画超出静止框时的外扩框（与静止框相同的不收录，拖拽动画除外） */
    val grown: Map<String, FramePx> = grownAnims
        .filter { it.name != heldAnim?.name }
        .associate { it.name to rest.union(cell(it)) }
        .filterValues { it != rest }

    /** 最大可达框：静止框与所有外扩框的并 */
    val reach: FramePx = grown.values.fold(rest) { acc, f -> acc.union(f) }

    /** 各动画的命中框（静止框 ∪ 该动画的命中框） */
    private val hits: Map<String, FramePx> = hitBoxes.mapValues { (_, b) -> rest.union(place(b)) }

    /** 某动画的命中框，无记录时为静止框 */
    fun hit(shown: PetAnimation?): FramePx = shown?.let { hits[it.name] } ?: rest

    /** 某动画期间窗口应取的框（按住或正在播拖拽动画时为 held，否则取 grown 或 rest） */
    fun frameFor(shown: PetAnimation?, holding: Boolean): FramePx = when {
        // The held animation counts by name even when not holding. grown never contains that name,
        // so the case must be caught here.
        holding || (heldAnim != null && shown?.name == heldAnim.name) -> held
        shown == null -> rest
        else -> grown[shown.name] ?: rest
    }

    /**
     * restOf undoes windowAt for the same frame. Rest (100,200) with a frame at left -4, top -6
     * gives window (96,194), and restOf maps that back to (100,200).
     */
    companion object {
        /** 窗口全局位置 = 静止位置 + 该框相对静止框的偏移。值域钳制不在此做 */
        fun windowAt(rest: WindowPos, frame: FramePx): WindowPos =
            WindowPos(rest.x + frame.left, rest.y + frame.top)

        /** 反解：窗口在某框下的全局位置 → 静止全局位置 */
        fun restOf(window: WindowPos, frame: FramePx): WindowPos =
            WindowPos(window.x - frame.left, window.y - frame.top)

        /** 由包装配：拖拽反应为 held，roam 用到的动画为外扩候选，身体框取包的 contentBox，命中框取自包 */
        fun of(pack: PetPack, restBox: PetBox, k: Float): PetFrames {
            val grown = pack.usedAnimations(setOf("roam")).mapNotNull { pack.animations[it] }
            return PetFrames(
                restBox, k,
                heldAnim = pack.reaction("drag"),
                grownAnims = grown,
                bodyBox = pack.contentBox,
                hitBoxes = grown.associate { it.name to pack.hitBoxFor(it) },
            )
        }
    }
}

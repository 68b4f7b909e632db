/*
 * Decides which animation frame to show at a given millisecond and how long until it next changes.
 * setState must come first, because frame returns null until a primary is set. frame then checks
 * an active reaction, then the non-calm loop, then the calm schedule. It also advances state
 * itself by clearing finished reactions and starting or ending idle items. react, endReaction and
 * still change what frame reports without resetting the idle schedule.
 */
package wang.chitu.mobile.lab.pet

import kotlin.random.Random

/**
 * 播放状态机：calm 时在主挂与闲置池串播之间交替；否则循环主挂（或按 bonus 几率换成其中的动画）。
 * 反应动画优先于二者。调用方通过 [frame] 取当前画面及距下次变化的毫秒数。
 */
class PetPlayer(private val random: Random = Random.Default) {
    data class Frame(val anim: PetAnimation, val index: Int, val nextInMs: Long?)

    private var primary: PetAnimation? = null
    private var calm = false
    private var calmPool: List<PetIdleItem> = emptyList()
    private val rhythm = IdleRhythm(random)

    private var playing: PetAnimation? = null
    private var playStart = 0L
    private var playUntil = Long.MAX_VALUE
    private var nextPlayAt = Long.MAX_VALUE

    /** 反应动画，优先级最高；非循环的播完后回落主挂 */
    private var reaction: PetAnimation? = null
    private var reactionStart = 0L
    private var reactionLoops = false
    fun react(anim: PetAnimation, loop: Boolean, now: Long) {
        reaction = anim; reactionStart = now; reactionLoops = loop
    }

    fun endReaction() { reaction = null }
    val reacting: Boolean get() = reaction != null

    /**
     * 静止期间冻结在第 0 帧，nextInMs 为 null；串播状态与随机节奏保留，恢复后继续。
     */
    var still = false

    /**
     * The bonus draw happens once per call, not once per loop. nextFloat is in [0,1), so chance
     * 0.25 swaps in a random bonus animation on about a quarter of calls, and a chance of 1 or
     * more does so on every call. The reaction is left untouched.
     */
    fun setState(primary: PetAnimation, calmPool: List<PetIdleItem>?, bonus: PetBonus?, now: Long) {
        this.primary = primary
        calm = calmPool != null
        this.calmPool = calmPool ?: emptyList()
        if (calm) {
            playing = null
            nextPlayAt = now + rhythm.nextDelayMs()
        } else {
            // 非 calm：按 bonus 的几率随机换成其中一个动画，否则为主挂
            playing = bonus?.let { if (it.anims.isNotEmpty() && random.nextFloat() < it.chance) it.anims[random.nextInt(it.anims.size)] else null }
                ?: primary
            playStart = now; playUntil = Long.MAX_VALUE
        }
    }

    fun frame(now: Long): Frame? {
        reaction?.let { r ->
            val e = now - reactionStart
            // A looping reaction ends only through endReaction or a new react. Example: totalMs
            // 600, started at 1000 and now 1450 gives e 450 with 150 ms remaining, so nextInMs is
            // at most 150.
            if (reactionLoops || e < r.totalMs) {
                if (still) return Frame(r, 0, null)
                val fc = FrameClock.nextChange(r, e)
                val rc = if (!reactionLoops) r.totalMs - e else null
                return Frame(r, FrameClock.frameAt(r, e), listOfNotNull(fc, rc).minOrNull())
            }
            reaction = null // 非循环反应播完，落回主挂
        }
        val main = primary ?: return null
        if (!calm) {
            val shown = playing ?: main
            if (still) return Frame(shown, 0, null) // 静帧
            val elapsed = now - playStart
            return Frame(shown, FrameClock.frameAt(shown, elapsed), FrameClock.nextChange(shown, elapsed))
        }
        if (still) return Frame(main, 0, null) // 静止：停在主挂首帧
        playing?.let { cur -> // 正在串播
            if (now < playUntil) {
                val elapsed = now - playStart
                val idx = FrameClock.frameAt(cur, elapsed)
                val next = listOfNotNull(FrameClock.nextChange(cur, elapsed), playUntil - now).min()
                return Frame(cur, idx, next)
            }
            // The next idle gap is timed from when the item expired, not from when it started.
            playing = null
            nextPlayAt = now + rhythm.nextDelayMs()
        }
        if (now >= nextPlayAt) {
            rhythm.pick(calmPool)?.let { item ->
                playing = item.anim; playStart = now; playUntil = now + item.ms
                return frame(now) // 立即取串播的首帧
            }
            nextPlayAt = now + rhythm.nextDelayMs()
        }
        return Frame(main, 0, nextPlayAt - now)
    }
}

/*
 * Reads a JSON pet pack into a description whose animation references have all been checked, then
 * answers playback and layout questions from it. parse validates the header fields and the
 * animations first. It then resolves states, tiers, reactions, timings, hit boxes, the idle pool
 * and bonus against those animations, and stops at the first problem with a PetPackException. At
 * runtime, primary picks what to play for a state and tier by falling back through several tables,
 * and bonusOf and windowBox both call it. devicePixels and screenScale turn the content box height
 * and a size choice into an on-screen magnification.
 */
package wang.chitu.mobile.lab.pet

import kotlin.math.roundToInt

/**
 * 宠物包描述，由 [parse] 从 JSON 解析。
 *
 * 引用必须解析：指向不存在动画的名字直接拒绝，不给回退值。
 */
class PetPack(
    val id: String,
    val name: String,
    val pixelArt: Boolean,
    val scale: Int,

    /** 包画布的逻辑尺寸。屏幕尺寸不从这推。 */
    val canvasW: Int,
    val canvasH: Int,

    /** 锚点，逻辑坐标；缺省为画布底边中点。 */
    val anchorX: Float,
    val baseline: Float,

    /** 稳定轮廓盒，逻辑坐标。屏幕尺寸按它的高度算。 */
    val contentBox: PetBox,

    /** 动画名 → 动画。 */
    val animations: Map<String, PetAnimation>,

    /** 状态 → 动画名列表。第一条是 primary。 */
    val states: Map<String, List<String>>,

    /** `{min, anim}` 列表，按 min 降序。 */
    val tiers: Map<String, List<PetTier>>,

    /** 反应 kind → 动画名。 */
    val reactions: Map<String, String>,

    /** 动画名 → 时长 ms。缺的 loop 按 2×total、非loop按 total。 */
    val playMs: Map<String, Long>,

    /** 扩展窗口盒。null = 包没声明，由 [windowBox] 退回所用动画盒的并集。 */
    val wideBox: PetBox?,

    /** idle 池。 */
    val idlePool: List<PetIdleItem>,

    /** null = 包没写 bonus，由 [bonusOf] 从 states 推。 */
    val bonus: Map<String, PetBonus>?,

    /** 默认命中盒。null 退 [contentBox]。 */
    private val defaultHitBox: PetBox? = null,

    /** 每条动画自己的盒，优先于 [defaultHitBox]。 */
    private val hitBoxByAnim: Map<String, PetBox> = emptyMap(),
) {
    /** 该动画的命中盒：按动画覆盖优先，其次默认，最后 [contentBox]。 */
    fun hitBoxFor(anim: PetAnimation): PetBox = hitBoxByAnim[anim.name] ?: defaultHitBox ?: contentBox

    companion object {
        const val IDLE = "idle"
        val STATES = setOf(
            IDLE, "thinking", "working", "juggling", "sweeping", "notification", "attention", "error",
            "carrying", "sleeping", "waking", "roam",
        )

        /**
         * Every failure goes through bad, so a pack is either fully built or not returned. The
         * animations must be parsed before anything that calls ref, because ref checks names
         * against the finished anims map.
         */
        fun parse(text: String): PetPack {
            val j = Json.parse(text) as? Map<*, *> ?: bad("not an object")

            // The value is truncated by toInt before the comparison, so 1.9 passes and 2 is
            // rejected.
            if ((j["schema"] as? Number)?.toInt() != 1) bad("schema must be 1")
            val id = (j["id"] as? String)?.takeIf { it.isNotBlank() } ?: bad("missing id")
            // A fractional scale is truncated, so 2.7 becomes 2, while 0.5 becomes 0 and is
            // rejected.
            val scale = (j["scale"] as? Number)?.toInt()?.takeIf { it >= 1 } ?: bad("missing scale")
            val canvas = j["canvas"] as? Map<*, *> ?: bad("missing canvas")
            val canvasW = (canvas["w"] as? Number)?.toInt()?.takeIf { it > 0 } ?: bad("bad canvas")
            val canvasH = (canvas["h"] as? Number)?.toInt()?.takeIf { it > 0 } ?: bad("bad canvas")

            // ── 动画
            val anims = mutableMapOf<String, PetAnimation>()
            val ja = j["animations"] as? Map<*, *> ?: bad("missing animations")
            for ((k, v) in ja) {
                val name = k as? String ?: bad("bad animation name")
                val a = v as? Map<*, *> ?: bad("bad animation $name")
                val sheet = a["sheet"] as? String ?: bad("$name: no sheet")
                // 进渲染层的文件名，没有路径成分、没有隐藏文件。
                if ('/' in sheet || '\\' in sheet || sheet.startsWith('.')) bad("$name: bad sheet")
                val box = a["box"].box() ?: bad("$name: no box")
                val fw = (a["frameW"] as? Number)?.toInt() ?: bad("$name: no frameW")
                val fh = (a["frameH"] as? Number)?.toInt() ?: bad("$name: no frameH")
                // 帧格尺寸必须等于 box × scale，否则切图会读到邻格。
                if (fw != (box.w * scale).toInt() || fh != (box.h * scale).toInt()) bad("$name: cell ≠ box × scale")
                val cols = (a["cols"] as? Number) ?: bad("$name: no cols")
                if (cols.toInt() < 1) bad("$name: no cols")

                // A missing or non-list frames value becomes empty and is then rejected at the
                // isEmpty check below.
                val fl = a["frames"] as? List<*> ?: emptyList<Any>()
                val frames = fl.map { f ->
                    val m = f as? Map<*, *> ?: bad("$name: bad frame")
                    val i = (m["i"] as? Number)?.toInt()?.takeIf { it >= 0 } ?: bad("$name: bad frame index")
                    val ms = (m["ms"] as? Number)?.toInt()?.takeIf { it > 0 } ?: bad("$name: bad frame time")
                    PetFrame(i, ms)
                }
                if (frames.isEmpty()) bad("$name: no frames")
                // loop 缺省 true，只有显式 false 关。
                val loop = a["loop"] != false
                anims[name] = PetAnimation(name, sheet, fw, fh, cols.toInt(), box, frames, loop)
            }
            if (anims.isEmpty()) bad("no animations")

            // Rejects a null, a non-string or an unknown name alike, so callers can rely on the
            // returned name being a key of anims.
            fun ref(o: Any?, w: String): String {
                val e = o as? String
                if (e == null || e !in anims) bad("$w names a missing animation")
                return e
            }

            val states = mutableMapOf<String, List<String>>()
            (j["states"] as? Map<*, *>)?.forEach { (k, v) ->
                val list = (v as? List<*> ?: emptyList<Any>()).map { ref(it, "states.$k") }
                if (k is String && list.isNotEmpty()) states[k] = list
            }

            val tiers = mutableMapOf<String, List<PetTier>>()
            (j["tiers"] as? Map<*, *>)?.forEach { (k, v) ->
                val list = (v as? List<*> ?: emptyList<Any>()).map {
                    val m = it as? Map<*, *> ?: bad("tiers.$k")
                    // min defaults to 1. The descending sort lets primary take the first match:
                    // mins 1, 5, 3 become 5, 3, 1, and tier 4 selects the min-3 entry.
                    PetTier((m["min"] as? Number)?.toInt() ?: 1, ref(m["anim"], "tiers.$k"))
                }.sortedByDescending(PetTier::min)
                if (k is String && list.isNotEmpty()) tiers[k] = list
            }

            // 反应的值必须指向已有动画，否则拒绝。
            val reactions = mutableMapOf<String, String>()
            (j["reactions"] as? Map<*, *>)?.forEach { (k, v) ->
                if (k is String) reactions[k] = ref(v, "reactions.$k")
            }

            // roam 的动画只校验引用，不保存。
            (j["roam"] as? Map<*, *>)?.get("anim")?.let { ref(it, "roam") }

            // timings 里只读 playMs。
            val playMs = mutableMapOf<String, Long>()
            ((j["timings"] as? Map<*, *>)?.get("playMs") as? Map<*, *>)?.forEach { (k, v) ->
                val ms = (v as? Number)?.toLong()
                // Entries with non-string keys are skipped. Non-numeric or non-positive values are
                // dropped too, so playMsOf falls back to its loop-based default.
                val key = k as? String ?: return@forEach
                if (ms != null && ms > 0) playMs[key] = ms
            }

            val hitBoxes = j["hitBoxes"] as? Map<*, *>
            val wide = hitBoxes?.get("wide").box()
            // 睡姿的命中盒只给 sleepingAnims 里列出的动画。
            val sleeping = hitBoxes?.get("sleeping").box()
            val hitByAnim = mutableMapOf<String, PetBox>()
            // Names in wideAnims and sleepingAnims are not checked against anims. Sleeping is
            // written after wide, so a name in both lists gets the sleeping box.
            if (wide != null) (hitBoxes?.get("wideAnims") as? List<*> ?: emptyList<Any>()).filterIsInstance<String>().forEach { hitByAnim[it] = wide }
            if (sleeping != null) (hitBoxes?.get("sleepingAnims") as? List<*> ?: emptyList<Any>()).filterIsInstance<String>().forEach { hitByAnim[it] = sleeping }
            // byAnim 最后写，单条覆盖最细。
            (hitBoxes?.get("byAnim") as? Map<*, *>)?.forEach { (k, v) -> (v.box())?.let { if (k is String) hitByAnim[k] = it } }

            // idlePool：条目列表，可直接写数组，也可包在 `{"anims": [...]}` 里；
            // 没有时取 states.idle 除第一条外的动画。
            val rawPool = j["idlePool"]
            // Takes the anims list from an object, or the value itself if that is a list; anything
            // else leaves poolList null and uses the states fallback.
            val poolList = ((rawPool as? Map<*, *>)?.get("anims") ?: rawPool) as? List<*>
            val idlePool: List<PetIdleItem> = poolList?.map {
                val m = it as? Map<*, *> ?: bad("idlePool")
                // getValue cannot miss here because ref has already confirmed the name.
                val a = anims.getValue(ref(m["anim"], "idlePool"))
                val ms = m["ms"] as? Number
                // A missing ms becomes 2 × totalMs whether or not the animation loops, and a
                // weight of 0 or less is raised to 1.
                PetIdleItem(a, ms?.toLong()?.takeIf { x -> x > 0 } ?: 2L * a.totalMs, ((m["weight"] as? Number)?.toInt() ?: 1).coerceAtLeast(1))
            } ?: (states[IDLE] ?: emptyList()).drop(1).map {
                val a = anims.getValue(it); PetIdleItem(a, playMs[a.name] ?: 2L * a.totalMs, 1)
            }

            // 写了 bonus 键就用声明的表（可能为空），不是映射的条目跳过；没写为 null。
            val bonus = if ("bonus" in j.keys) {
                val out = mutableMapOf<String, PetBonus>()
                (j["bonus"] as? Map<*, *>)?.forEach { (k, v) ->
                    val m = v as? Map<*, *> ?: return@forEach
                    val list = (m["anims"] as? List<*> ?: emptyList<Any>()).map {
                        anims.getValue(ref(it, "bonus.$k"))
                    }
                    // A missing chance means 0, and values outside the range are clamped, so 1.5
                    // becomes 1.
                    val chance = (m["chance"] as? Number)?.toFloat() ?: 0f
                    if (k is String) out[k] = PetBonus(list, chance.coerceIn(0f, 1f))
                }
                out
            } else null

            val anchor = j["anchor"] as? Map<*, *>
            // This is the first entry of anims in insertion order. It is only used when contentBox
            // is absent or invalid.
            val anyBox = anims.values.first().box
            return PetPack(
                id = id, name = j["name"] as? String ?: id, pixelArt = j["pixelArt"] == true,
                scale = scale, canvasW = canvasW, canvasH = canvasH,
                anchorX = (anchor?.get("x") as? Number)?.toFloat() ?: (canvasW / 2f),
                baseline = (anchor?.get("baseline") as? Number)?.toFloat() ?: canvasH.toFloat(),
                contentBox = j["contentBox"].box() ?: anyBox,
                animations = anims, states = states, tiers = tiers, reactions = reactions,
                playMs = playMs, wideBox = wide, idlePool = idlePool, bonus = bonus,
                defaultHitBox = hitBoxes?.get("default").box(), hitBoxByAnim = hitByAnim,
            )
        }

        private fun bad(why: String): Nothing = throw PetPackException(why)

        private fun num(v: Any?): Number? = v as? Number

        /**
         * Needs all four fields to be numbers, with positive width and height; otherwise it
         * returns null and the caller decides whether that is an error.
         */
        private fun Any?.box(): PetBox? {
            val m = this as? Map<*, *> ?: return null
            val x = num(m["x"])?.toFloat() ?: return null
            val y = num(m["y"])?.toFloat() ?: return null
            val w = num(m["w"])?.toFloat()?.takeIf { it > 0f } ?: return null
            val h = num(m["h"])?.toFloat()?.takeIf { it > 0f } ?: return null
            return PetBox(x, y, w, h)
        }
    }

    /**
     * 状态 + 档位 → 该播的 primary：先取 min ≤ tier 的最高档，其次 states 的第一条，
     * 再退回 idle；idle 自己也没有时取 idle 池第一条，最后是任意一条动画。
     */
    fun primary(state: String, tier: Int): PetAnimation {
        // Because tiers are sorted by descending min, this finds the highest tier that the current
        // level reaches.
        val hot = tiers[state]?.firstOrNull { tier >= it.min }?.anim
        // The idle fallback calls with tier 0, so only idle tiers with min ≤ 0 apply there. The
        // recursion stops because the IDLE branch never calls primary again.
        return hot?.let(animations::get)
            ?: states[state]?.firstOrNull()?.let(animations::get)
            ?: if (state != IDLE) primary(IDLE, 0) else idlePool.firstOrNull()?.anim
            ?: animations.values.first()
    }

    /**
     * 本轮的额外动画。包声明了 [bonus] 就只用它；否则 idle 和命中 tier 的状态没有，
     * 其余状态取 states 里除 primary 外的动画，概率 1/3。
     */
    fun bonusOf(state: String, tier: Int): PetBonus? {
        // When the pack declares bonus, a state missing from it gets null, including idle; nothing
        // is derived from states.
        bonus?.let { return it[state] }
        if (state == IDLE) return null
        // When a tier animation applies, that pinned animation plays alone with no extras.
        val pinnedHot = tiers[state]?.any { tier >= it.min } == true
        if (pinnedHot) return null
        val self = primary(state, tier)
        // For example, states working = [a, b, c] with primary a gives a bonus of [b, c] at chance
        // 1/3. Names missing from animations are skipped.
        val others = states[state].orEmpty().mapNotNull(animations::get).filter { it != self }
        if (others.isEmpty()) return null
        return PetBonus(others, 1f / 3f)
    }

    /** kind → 播哪条；包没声明时为 null。 */
    fun reaction(kind: String): PetAnimation? = reactions[kind]?.let(animations::get)

    /** 播多久 ms。 */
    fun playMsOf(anim: PetAnimation): Long =
        playMs[anim.name] ?: if (anim.loop) 2L * anim.totalMs else anim.totalMs

    /**
     * Names that are not animations are ignored, and an empty result falls back to contentBox.
     */
    fun unionBox(names: Collection<String>): PetBox =
        names.mapNotNull { animations[it]?.box }.reduceOrNull(PetBox::union) ?: contentBox

    /** states∪tiers∪reactions∪idlePool∪bonus（skip 里的态不算）。 */
    fun usedAnimations(skipStates: Set<String> = emptySet()): Set<String> {
        val ids = mutableSetOf<String>()
        // Reactions are always included, because skipStates only filters keys of states, tiers and
        // bonus.
        states.filterKeys { it !in skipStates }.values.forEach(ids::addAll)
        tiers.filterKeys { it !in skipStates }.values.forEach { ts -> ts.forEach { ids.add(it.anim) } }
        ids.addAll(reactions.values)
        // The idle pool counts as part of the idle state, so skipping idle removes it as well.
        if (IDLE !in skipStates) idlePool.forEach { ids.add(it.anim.name) }
        (bonus ?: emptyMap()).filterKeys { it !in skipStates }.values.forEach { b -> b.anims.forEach { ids.add(it.name) } }
        return ids
    }

    /**
     * 窗口盒：有 [wideBox] 时与 idle primary 的盒取并；
     * 否则取除 roam 外所有用到的动画盒的并集。
     */
    fun windowBox(): PetBox = wideBox?.union(primary(IDLE, 0).box) ?: unionBox(usedAnimations(setOf("roam")))

    /**
     * True only for a pixel-art pack drawn at scale 1.
     */
    val crisp: Boolean get() = pixelArt && scale == 1

    /**
     * 屏幕缩放倍率：像素风的包取整数倍（见 [devicePixels]），其余按 [contentBox] 高度连续缩放。
     */
    fun screenScale(size: PetSize, density: Float): Float =
        if (pixelArt) devicePixels(size, density).toFloat()
        else size.dp * density / contentBox.h

    /** 每档的整数倍率，至少 1，且每一档都比上一档至少大 1，三档保持可区分。 */
    fun devicePixels(size: PetSize, density: Float): Int {
        // For example, 48 dp at density 2 over a content height of 32 gives 3. Anything that
        // rounds below 1 is raised to 1.
        fun at(s: PetSize): Int = (s.dp.toDouble() * density / contentBox.h).roundToInt().coerceAtLeast(1)
        val small = at(PetSize.SMALL)
        // If every size computes to 1, this gives small 1, medium 2 and large 3, so each step
        // differs by at least 1.
        val medium = maxOf(small + 1, at(PetSize.MEDIUM))
        val large = maxOf(medium + 1, at(PetSize.LARGE))
        return when (size) {
            PetSize.SMALL -> small
            PetSize.MEDIUM -> medium
            PetSize.LARGE -> large
        }
    }
}

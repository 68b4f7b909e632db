/*
 * Builds a size-bounded copy of a screen capture and turns it into the text and element list
 * returned to callers. render walks windows and their node trees through two local helpers that
 * share three counters: characters left, nodes left and the truncated flag, so any clipped field,
 * skipped child or dropped window sets the same flag. The bounded input then goes to
 * ObservationBoundary.render, whose elements come back both passed through ScreenMask and
 * unchanged as targets.
 */
package wang.chitu.mobile.lab.phone.a11y

internal object ObservationProjection {
    data class Result(
        val text: String,
        val elements: List<Element>,
        val truncated: Boolean,
        val poorTree: Boolean,
        val targets: List<ScreenElement>
    )

    data class Element(val id: Int, val role: String, val label: String, val bounds: Box)

    // 单字段长度、窗口数、备注数、节点数、树深度和总输出字符数各有上限，超出即标记为已截断。
    private const val FIELD_CHAR_CEILING = 512
    private const val OUTPUT_CHAR_CEILING = 60_000
    private const val WINDOW_CEILING = 4
    private const val NOTE_CEILING = 8
    private const val NODE_CEILING = 512
    private const val DEPTH_CEILING = 32

    fun render(input: ScreenInput, captureTruncated: Boolean = false): Result {
        var remaining = OUTPUT_CHAR_CEILING
        var nodeBudget = NODE_CEILING
        var truncated = captureTruncated || input.windows.size > WINDOW_CEILING
        // Clips a value to the smaller of its ceiling and the shared remaining budget and charges
        // what it keeps; null passes through at no cost. Example: with 100 characters left, a
        // 600-character text keeps 100 and sets truncated, and every later non-empty field becomes
        // an empty string.
        fun field(value: String?, ceiling: Int = FIELD_CHAR_CEILING): String? {
            value ?: return null
            val take = minOf(value.length, ceiling, remaining.coerceAtLeast(0))
            if (take < value.length) truncated = true
            remaining -= take
            return value.take(take)
        }
        fun copyNode(node: UiNode, depth: Int): UiNode? {
            // Window roots start at depth 0, and the loop below stops before calling for a child
            // past depth 32, so at most 33 levels are copied.
            if (nodeBudget == 0 || depth > DEPTH_CEILING) { truncated = true; return null }
            nodeBudget--
            val role = field(node.className, 128).orEmpty()
            // Password text is dropped before clipping, so it uses none of the character budget.
            val text = if (node.password) null else field(node.text)
            val desc = field(node.desc)
            val hint = field(node.hint)
            val viewId = field(node.viewId)
            val roleHint = field(node.roleHint)
            val stateDesc = field(node.stateDesc)
            val children = ArrayList<UiNode>()
            for (child in node.children) {
                // Breaking here also drops all later siblings, not just this child.
                if (nodeBudget == 0 || depth == DEPTH_CEILING) { truncated = true; break }
                copyNode(child, depth + 1)?.let(children::add)
            }
            return node.copy(
                className = role,
                text = text,
                desc = desc,
                hint = hint,
                viewId = viewId,
                roleHint = roleHint,
                stateDesc = stateDesc,
                children = children
            )
        }
        // Windows are copied in order, so earlier windows draw first on the shared character and
        // node budgets.
        val windows = input.windows.take(WINDOW_CEILING).map { window ->
            window.copy(
                packageName = field(window.packageName, 256),
                title = field(window.title, 128),
                root = window.root?.let { copyNode(it, 0) }
            )
        }
        val notes = input.notes.take(NOTE_CEILING).map { field(it, 128).orEmpty() }
            .toMutableList().apply {
                // Added after the windows are copied, so it reflects clipping there but not
                // clipping of the screen id, app label or package name just below.
                if (truncated) add("观察已截断，需要重新观察后再决定操作。")
            }
        val bounded = ScreenInput(
            field(input.screenId, 128).orEmpty(),
            field(input.appLabel, 128),
            field(input.packageName, 256),
            input.screenWidth,
            input.screenHeight,
            input.keyboardShown,
            windows,
            false,
            null,
            notes,
            input.unreadable,
            3_000
        )
        val rendered = ObservationBoundary.render(bounded)
        val formatted = rendered.formatted
        // Hidden elements reported by the formatter also count as truncation; elements carry
        // masked roles and labels, while targets keep the formatter's elements as returned.
        return Result(
            rendered.text,
            formatted.elements.map { Element(it.id, ScreenMask.mask(it.role), ScreenMask.mask(it.label), it.bounds) },
            truncated || formatted.hidden > 0,
            formatted.poorTree,
            formatted.elements
        )
    }
}

/*
 * Shortens a new screen observation by comparing it with the previous one, element by element,
 * through observationKey. When the two cannot be compared, it returns the current text unchanged.
 * When nothing changed, it returns only the head lines plus a note citing the previous snapshot
 * id. Otherwise it keeps head lines, zone lines and element lines that mention a changed element
 * number, then appends a count of unchanged elements.
 */
package wang.chitu.mobile.lab.phone.a11y

/**
 * 跨轮复述：有上一轮快照、包/窗口序列与元素数未变时，只输出头部行与本轮变化的元素行，
 * 并引用上一轮快照编号；变化占比超过三分之一或无法对照时，原样返回本轮全文。
 */
object ScreenDigest {
    private const val NOTE = ""
    private val ZONES = setOf("", "", "")
    private val ELEMENT_LINE = Regex("")
    private val ELEMENT_ID = Regex("")

    /**
     * @param previousId  上一轮快照编号；无上一轮时为 null
     * @param previous    上一轮 FormattedScreen；无上一轮时为 null
     * @param current     本轮新观测
     * @param canReuse    为 false 时总是返回本轮全文
     * @param observationChanged 为 true 且元素均未变时返回本轮全文
     */
    fun text(
        previousId: String?,
        previous: FormattedScreen?,
        currentId: String,
        current: FormattedScreen,
        canReuse: Boolean = true,
        observationChanged: Boolean = false,
    ): String {
        if (previous == null || previousId == null || !canReuse) return current.text
        if (previous.elements.isEmpty() || current.elements.isEmpty()) return current.text
        val prevWindows = previous.elements.map { it.packageName to it.windowId }
        val nowWindows = current.elements.map { it.packageName to it.windowId }
        // Pairs are compared in order, so the same windows in a different order also count as a
        // layout change.
        if (prevWindows != nowWindows) return current.text
        val prevKeys = previous.elements.map { it.observationKey }
        val nowKeys = current.elements.map { it.observationKey }
        if (prevKeys.size != nowKeys.size) return current.text
        val changed = nowKeys.indices.filter { prevKeys[it] != nowKeys[it] }
        if (changed.isEmpty() && observationChanged) return current.text
        if (changed.isEmpty()) {
            return headAndNotes(current) + "" + previousId + " 相同，编号不变）"
        }
        // With 9 elements, 3 changes give 9, which is not above 9, so the digest is used; 4
        // changes give 12 and fall back to full text.
        if (changed.size * 3 > nowKeys.size) return current.text
        // Indices are 0-based while element numbers in the text are 1-based, so index 2 becomes
        // number 3.
        val changedNumbers = changed.map { it + 1 }.toSet()
        val body = buildString {
            val lines = current.text.split(*charArrayOf())
            for ((idx, line) in lines.withIndex()) {
                val number = ELEMENT_LINE.find(line)?.groupValues?.get(1)?.toIntOrNull()
                // 首行与 NOTE 开头的行始终保留；能解析出元素编号的行只留引用了变化编号的；其余行只留 ZONES 中的
                if (idx == 0 || line.startsWith(NOTE)) {
                    appendLine(line)
                } else if (number != null) {
                    if (ELEMENT_ID.findAll(line).any { it.groupValues[1].toIntOrNull() in changedNumbers })
                        appendLine(line)
                } else if (line.trim() in ZONES) {
                    appendLine(line)
                }
            }
            // The footer counts unchanged elements; for example, 9 in total minus 2 changed gives
            // 7.
            append("（只列变化：其余 " + (nowKeys.size - changed.size) + "" + previousId + " 相同，编号不变）")
        }
        return body
    }

    /** 头部 = 首行加上以 NOTE 开头的行 */
    private fun headAndNotes(current: FormattedScreen): String {
        val lines = current.text.split(*charArrayOf())
        return lines.filterIndexed { idx, line ->
            idx == 0 || line.startsWith(NOTE)
        }.joinToString("\n")
    }
}

package wang.chitu.mobile.lab.phone.a11y

/**
 * 跨页收集可见文本项的累加器，带包容去重：与已收项全等、或被已收项包含
 * （新项 4 字以上）时丢弃新项；新项包含某个 4 字以上的已收项时就地替换它。
 */
class CollectedItems {
    /**
     * The total length of all held items, kept in step when an item is replaced.
     */
    var chars = 0
        private set
    private val items = mutableListOf<String>()

    /**
     * 新项入仓：全等或已收子串 → 丢弃；前向包含 → 就地替换。
     * @return 是否收下（false = 去重命中）
     */
    fun add(text: String): Boolean {
        // The 4-char floor keeps short texts like "OK" from being dropped just because a longer
        // item contains them.
        if (items.any { it == text || (text.length >= 4 && it.contains(text)) }) return false
        // Only the first contained item is replaced. For example, "Hello" becomes "Hello world"
        // and chars goes from 5 to 11.
        items.indexOfFirst { it.length >= 4 && text.contains(it) }.takeIf { it >= 0 }?.let { idx ->
            chars += text.length - items[idx].length
            items[idx] = text
        } ?: run {
            items.add(text)
            chars += text.length
        }
        return true
    }

    /** 单页归入累加器的结果。 */
    internal data class PageRead(
        /** 本页被收下的项数。 */
        val added: Int,
        /** 本页被收下的项里是否出现结束标记（子串匹配，大小写不敏感）。 */
        val found: Boolean,
        /** 读不全的停止原因（null = 本页读全）。 */
        val stopReason: String?,
    )

    /**
     * 一页可见文本归入累加器（经 [add] 的去重语义）。
     * 结束标记只在本页被收下的项中查找；读不全的页（[incomplete]）给出停止原因。
     */
    internal fun readPage(texts: List<String>, until: String?, incomplete: Boolean): PageRead {
        var added = 0
        var found = false
        texts.forEach { text ->
            if (add(text)) {
                added += 1
                // A marker inside a rejected duplicate never sets found, so text repeated from an
                // earlier page cannot end the read.
                if (until != null && text.contains(until, ignoreCase = true)) found = true
            }
        }
        return PageRead(
            added = added,
            found = found,
            stopReason = "页面只读了一部分，无法确认列表是否到底".takeIf { incomplete },
        )
    }

    fun list(): List<String> = items.toList()
}

/*
 * Turns the comparison flags into one note after an action.
 */
package wang.chitu.mobile.lab.phone.a11y

/** 动作后基于前后语义快照的保守结论；无法验证时给出说明。 */
internal object ScreenVerdict {
    const val KEYBOARD_SHOWN = "键盘已弹出。"
    const val KEYBOARD_HIDDEN = "键盘已收起。"
    const val UNCHANGED = "界面没有明显变化。"
    const val SCROLL_END = "内容没有变化，可能已经到头了。"
    const val UNVERIFIABLE = "（动作已提交，但无法验证结果：缺少足够的可读内容，可能受敏感视图策略限制。）"

    fun note(
        comparable: Boolean,
        changed: Boolean,
        keyboard: String?,
        scrolled: Boolean,
    ): String {
        // When the snapshots are not comparable, any keyboard text is still put before the
        // unverifiable note.
        if (!comparable) return listOfNotNull(keyboard, UNVERIFIABLE).joinToString("")
        return keyboard ?: when {
            // A visible change yields an empty note.
            changed -> ""
            scrolled -> SCROLL_END
            else -> UNCHANGED
        }
    }
}

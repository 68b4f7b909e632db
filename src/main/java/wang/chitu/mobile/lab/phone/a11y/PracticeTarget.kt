/*
 * Checks whether a screen element is one of the two whitelisted practice targets for an action
 * kind. It also re-finds a previously approved element in a fresh screen list before acting.
 */
package wang.chitu.mobile.lab.phone.a11y

/**
 * 练习目标白名单（纯函数）：只放行标签为「练习计数加一」的可点按钮与「练习文本输入框」，
 * 且须非密码、非 secret、无敏感词；复查时要求指纹、窗口、包一致且恰好唯一匹配。
 */
object PracticeTarget {

    internal fun allowed(element: ScreenElement, kind: String): Boolean {
        if (element.password || element.secret || element.sensitiveWord != null) return false
        return when (kind) {
            "" -> element.clickable && !element.editable && element.label == "练习计数加一"
            "type" -> element.editable && element.label == "练习文本输入框"
            else -> false
        }
    }

    /**
     * A candidate must keep the same fingerprint, window and package, and for type also the same
     * observationKey. Zero matches and several matches both return null, so an ambiguous screen is
     * refused.
     */
    internal fun match(previous: ScreenElement, current: List<ScreenElement>, kind: String): ScreenElement? {
        if (!allowed(previous, kind)) return null
        val matches = current.filter {
            it.fingerprint == previous.fingerprint &&
                (kind != "type" || it.observationKey == previous.observationKey) &&
                it.windowId == previous.windowId &&
                it.packageName == previous.packageName &&
                allowed(it, kind)
        }
        return matches.singleOrNull()
    }
}

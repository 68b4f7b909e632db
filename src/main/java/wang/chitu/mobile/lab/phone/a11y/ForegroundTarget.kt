package wang.chitu.mobile.lab.phone.a11y

/**
 * 前台目标复核：只接受非密码、非敏感的可点、可输入或可滚动目标。
 */
internal object ForegroundTarget {
    fun allowed(element: ScreenElement, kind: String): Boolean {
        // Password, secret or sensitive-word elements are refused for every kind.
        if (element.password || element.secret || element.sensitiveWord != null) return false
        return when (kind) {
            "type" -> element.editable
            "tap" -> element.clickable && !element.editable
            "scroll" -> element.scroll != 0
            else -> false
        }
    }

    /**
     * 在当前元素中找与 [previous] 同指纹、同窗口、同包且允许操作的唯一目标；
     * 输入还要求观察键相同。不唯一时返回 null。
     */
    fun match(previous: ScreenElement, current: List<ScreenElement>, kind: String): ScreenElement? {
        // The earlier element must itself still qualify.
        if (!allowed(previous, kind)) return null
        // Typing also requires the same observationKey.
        val matches = current.filter {
            it.fingerprint == previous.fingerprint &&
                (kind != "type" || it.observationKey == previous.observationKey) &&
                it.windowId == previous.windowId &&
                it.packageName == previous.packageName &&
                allowed(it, kind)
        }
        // Zero or several matches give null, so an ambiguous target is never acted on.
        return matches.singleOrNull()
    }
}

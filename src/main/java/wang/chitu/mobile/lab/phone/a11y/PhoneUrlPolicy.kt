/*
 * Decides whether a URL may be opened. It refuses empty input, input over 4000 characters, and any
 * whitespace or control character. It then takes the regex's first group as the scheme and refuses
 * it when its lowercase form is in the blocked set.
 */
package wang.chitu.mobile.lab.phone.a11y

/**
 * URL 放行判断（纯函数）：intent:/file:/content:/javascript:/data:/android-app:/about:/chrome:/jar:/vnd.youtube.launch:
 * 一律拒绝，长度 1..4000，scheme 按小写比较。
 */
object PhoneUrlPolicy {
    private val blocked = setOf(
        "intent", "file", "content", "javascript",
        "data", "android-app", "about", "chrome", "jar", "vnd.youtube.launch",
    )

    fun allowed(url: String): Boolean {
        if (url.isEmpty() || url.length > 4000) return false
        // 空白、C0 控制字符与 DEL 一律拒绝
        if (url.any { it.isWhitespace() || it.code < 0x20 || it == '\u007f' }) return false
        val match = Regex("").find(url) ?: return false
        val scheme = match.groupValues[1].lowercase()
        return scheme !in blocked
    }
}

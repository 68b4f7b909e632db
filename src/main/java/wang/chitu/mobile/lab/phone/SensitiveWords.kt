package wang.chitu.mobile.lab.phone

/**
 * 敏感词清单与匹配：确认类（将要点击的控件）和秘密类（密码/验证码字段）。
 */
internal object SensitiveWords {
    /**
     * 会产生外部副作用的控件文字（中文）。
     */
    val confirm: List<String> = listOf(
        "发送", "发布", "提交", "支付", "付款", "购买", "下单", "转账", "红包",
        "删除", "清空", "卸载", "注销", "退出登录",
        "授权", "同意",
        "拨打",
    )

    /**
     * [confirm] 的英文根词：用于 resource-id 的整词匹配，也并入英文文字的整词匹配。
     */
    val confirmIdWords: Set<String> = setOf(
        "send", "publish", "submit", "pay", "payment", "checkout", "purchase", "buy",
        "transfer", "redpacket", "hongbao",
        "delete", "uninstall", "logout", "signout", "unregister",
        "authorize", "agree",
        "dial",
    )

    /** 密码/验证码类字段的识别词（在 hint、描述中做子串匹配）。 */
    val secret: List<String> = listOf(
        "支付密码", "密码", "验证码", "校验码", "动态码", "安全码",
        "cvv", "cvc", "password", "passcode", "verification code",
    )

    /** 密码/验证码类字段的 id 词（规范化后整词相等）。 */
    val secretIdWords: Set<String> = setOf(
        "password", "passwd", "pwd", "passcode", "otp", "cvv", "cvc",
        "smscode", "verifycode", "authcode",
    )

    /**
     * 英文整词匹配（忽略大小写）：空格可匹配任意空白；前后紧邻字母、数字或
     * 下划线时不算命中。
     */
    private val confirmEnglish: List<Pair<String, Regex>> =
        (confirmIdWords + setOf("post", "clear", "call", "log out", "sign out", "place order", "red packet"))
            .map { it to phraseRegex(it) }
    private val otpHint = phraseRegex("otp")
    private val oneTimeHint = phraseRegex("one-time")

    /**
     * Lookarounds instead of \b make underscore and any Unicode letter or digit count as word
     * characters, so "pay" misses "payment" and "pay_btn". Each space in a phrase matches any run
     * of whitespace.
     */
    private fun phraseRegex(phrase: String): Regex = Regex(
        "(?<![\\p{L}\\p{N}_])" +
            phrase.split(' ').joinToString("\\s+") { Regex.escape(it) } +
            "(?![\\p{L}\\p{N}_])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * 短文本长度门槛：不超过它的文字按包含匹配；更长的文字只在敏感词打头或
     * 收尾时命中。
     */
    const val SHORT_LABEL = 24

    /**
     * 控件文字命中的敏感词；文字未命中时按 [viewId] 的整词匹配；都没命中返回 null。
     */
    fun confirmHit(label: String?, viewId: String?): String? {
        // Chinese keywords use plain containment because Chinese has no word boundaries. Labels up
        // to SHORT_LABEL chars hit anywhere; longer text must start or end with the keyword, so
        // prose that mentions 支付 is not taken for a button.
        label?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { text ->
            confirm.firstOrNull { keyword ->
                text.contains(keyword) &&
                    (text.length <= SHORT_LABEL || text.startsWith(keyword) || text.endsWith(keyword))
            }?.let { return it }
            // A long label counts only when a whole-word match touches its first or last
            // character.
            confirmEnglish.firstOrNull { (_, re) ->
                re.findAll(text).any { m ->
                    text.length <= SHORT_LABEL ||
                        m.range.first == 0 || m.range.last == text.lastIndex
                }
            }?.let { return it.first }
        }
        // Reached only when the label is null, blank or missed every keyword.
        return idWords(viewId).firstOrNull { it in confirmIdWords }
    }

    /**
     * 密码/验证码类字段识别：hint/描述走子串 + 英文整词，viewId 走整词相等。
     * 返回命中的词，没命中返回 null。
     */
    fun secretHit(hint: String?, description: String?, viewId: String?): String? {
        // The hint is checked before the description, and the first text with any hit wins.
        for (text in listOf(hint, description)) {
            if (text == null) continue
            // The word lists are lowercase, so "CVV" and "Password" hit. Chinese text is
            // unchanged.
            val lower = text.lowercase()
            secret.firstOrNull { lower.contains(it) }?.let { return it }
            // "otp" must be a whole word, so longer words that merely contain these letters do not
            // count.
            if (otpHint.containsMatchIn(lower)) return "otp"
            if (oneTimeHint.containsMatchIn(lower)) return "one-time"
        }
        return idWords(viewId).firstOrNull { it in secretIdWords }
    }

    /**
     * viewId 词形化：取 ":id/" 与最后一个 '/' 之后的部分，按非字母数字字符和
     * 驼峰边界分词并转小写，再追加相邻两词的拼接。
     */
    fun idWords(viewId: String?): List<String> {
        if (viewId.isNullOrBlank()) return emptyList()
        // For example, "pkg:id/btnSendMsg" keeps "btnSendMsg", which gives btn, send, msg.
        val tail = viewId.substringAfterLast(":id/").substringAfterLast('/')
        val words = mutableListOf<String>()
        val cur = StringBuilder()
        fun flush() {
            if (cur.isNotEmpty()) { words += cur.toString().lowercase(); cur.clear() }
        }
        tail.forEachIndexed { i, c ->
            when {
                !c.isLetterOrDigit() -> flush()
                // Splits only where lowercase turns to uppercase, so "OTPCode" stays one token,
                // "otpcode".
                c.isUpperCase() && i > 0 && tail[i - 1].isLowerCase() -> { flush(); cur.append(c) }
                else -> cur.append(c)
            }
        }
        flush()
        // Joining adjacent pairs lets "sms_code" or "smsCode" match "smscode". Runs of three or
        // more words are never joined.
        return words + words.zipWithNext { a, b -> a + b }
    }

}

/*
 * Masks resident ID numbers, then bank card numbers in the ID-masked text, keeping only the last
 * four characters. IDs are replaced only when the checksum holds; cards need 15–19 digits, a Luhn
 * pass, and none of the listed context words in the eight preceding characters.
 */
package wang.chitu.mobile.lab.phone.a11y

/**
 * 本地脱敏：身份证号、银行卡号打码，只暴露尾四位。
 */
internal object ScreenMask {
    // 18 位：前 6 位行政区划（首位 1-9）+ 8 位生日 + 3 位顺序码 + 校验位。
    private val idNumber = Regex("""(?<![0-9A-Za-z])[1-9][0-9]{5}(?:19|20)[0-9]{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12][0-9]|3[01])[0-9]{3}[0-9Xx](?![0-9A-Za-z])""")
    // 15-19 位数字可带空格或连字符分组；另需通过 Luhn 校验。
    private val cardNumber = Regex("""(?<![0-9A-Za-z])[0-9](?:[ -]?[0-9]){14,18}(?![0-9A-Za-z])""")

    // 判银行卡前看卡号之前 8 个字符：一旦出现这些物流/订单语境词，就不按卡号处理。
    private val notCardContext = listOf(
        "订单", "单号", "运单", "物流", "快递", "编号", "流水",
        "交易号", "条码", "序列号", "No.", "NO."
    )

    fun mask(text: String): String {
        // Fast exit: with fewer than 15 characters or digits, neither pattern can match.
        if (text.length < 15 || text.count(Char::isDigit) < 15) return text
        val ids = idNumber.replace(text) { m ->
            if (idChecksumOk(m.value)) "«身份证 ****${m.value.takeLast(4).uppercase()}»" else m.value
        }
        return cardNumber.replace(ids) { m ->
            val digits = m.value.filter(Char::isDigit)
            // Offsets index ids, the string being scanned, so m.range lines up; near the start the
            // prefix is shorter than eight.
            val prefix = ids.substring((m.range.first - 8).coerceAtLeast(0), m.range.first)
            if (digits.length in 15..19 && luhnOk(digits) && notCardContext.none(prefix::contains))
                "«银行卡 ****${digits.takeLast(4)}»"
            else
                m.value
        }
    }

    fun luhnOk(digits: String): Boolean {
        var sum = 0
        for ((i, c) in digits.reversed().withIndex()) {
            var d = c - '0'
            // Doubles every second digit from the right; 8 gives 16, minus 9 is 7.
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9 }
            sum += d
        }
        return sum % 10 == 0
    }

    fun idChecksumOk(id: String): Boolean {
        if (id.length != 18) return false
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val codes = "10X98765432"
        var sum = 0
        for (i in 0 until 17) sum += (id[i] - '0') * weights[i]
        return id[17].uppercaseChar() == codes[sum % 11]
    }
}

package wang.chitu.mobile.lab.phone.a11y

/** 观察的出口：屏幕输入只经 [ScreenFormat.format] 变成文本，再交给调用方。 */
internal object ObservationBoundary {
    class Rendered(val text: String, val formatted: FormattedScreen, val elementCount: Int)

    fun render(input: ScreenInput): Rendered {
        val formatted = ScreenFormat.format(input)
        return Rendered(formatted.text, formatted, formatted.elements.size)
    }
}

package wang.chitu.mobile.lab.phone.a11y

/** [ScreenFormat.format] 的结果：文本、编号后的元素、可读文字数、是否文字稀少、内容键与折叠掉的元素数。 */
class FormattedScreen internal constructor(
    val text: String,
    internal val elements: List<ScreenElement>,
    val textCount: Int,
    val poorTree: Boolean,
    val keys: Set<String>,
    val hidden: Int,
)

/** [ScreenFormat.index] 的一项：元素指纹、原生节点 ref、窗口、类别、角色、范围、完整文字与列表各行。 */
class IndexedElement(
    val fingerprint: String,
    val ref: Int,
    val windowId: Int,
    val kind: ElementKind,
    val role: String,
    val bounds: Box,
    val fullText: String,
    val rows: List<String>,
)

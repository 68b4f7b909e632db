package wang.chitu.mobile.lab.phone.a11y

/** 界面元素。 */
internal class ScreenElement(
    val id: Int,
    val windowId: Int,
    val packageName: String?,
    val ref: Int,
    val kind: ElementKind,
    val role: String,
    val label: String,
    val fullText: String,
    val bounds: Box,
    val clickable: Boolean,
    val longClickable: Boolean,
    val editable: Boolean,
    val password: Boolean,
    val secret: Boolean,
    val checkable: Boolean,
    val scroll: Int,
    val horizontal: Boolean,
    val viewId: String?,
    val sensitiveWord: String?,
    val listId: Int?,
    val parentId: Int?,
    val fingerprint: String,
    val key: String,
    internal val observationKey: String = fingerprint,
)

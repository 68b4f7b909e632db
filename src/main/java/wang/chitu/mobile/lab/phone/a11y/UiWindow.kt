/*
 * Pairs a window's id, kind, package, title and bounds with a root node that may be null.
 */
package wang.chitu.mobile.lab.phone.a11y

internal data class UiWindow(
    val id: Int,
    val kind: WindowKind,
    val packageName: String?,
    val title: String?,
    val bounds: Box,
    val root: UiNode?,
)

/*
 * Holds one node of a captured UI tree as immutable data: its labels, bounds, interaction and
 * state flags, range values and child nodes, so a whole screen can be walked recursively.
 */
package wang.chitu.mobile.lab.phone.a11y

/**
 * Only bounds is required; ref defaults to -1, enabled defaults to true and every other flag
 * defaults to false.
 */
internal data class UiNode(
    val ref: Int = -1,
    val className: String = "",
    val text: String? = null,
    val desc: String? = null,
    val hint: String? = null,
    val viewId: String? = null,
    val bounds: Box,
    val clickable: Boolean = false,
    val longClickable: Boolean = false,
    val editable: Boolean = false,
    val scrollable: Boolean = false,
    val checkable: Boolean = false,
    val checked: Boolean = false,
    val selected: Boolean = false,
    val focused: Boolean = false,
    val enabled: Boolean = true,
    val password: Boolean = false,
    val heading: Boolean = false,
    val showingHint: Boolean = false,
    val scroll: Int = 0,
    val roleHint: String? = null,
    val stateDesc: String? = null,
    val rangeCurrent: Float? = null,
    val rangeMax: Float? = null,
    val children: List<UiNode> = emptyList(),
)

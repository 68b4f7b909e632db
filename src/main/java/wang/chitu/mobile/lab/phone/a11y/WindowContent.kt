/*
 * Holds pure checks over window lists and node trees, each using only its arguments. Two checks
 * look at the window list: one says whether it is empty, and the other says whether content is
 * unavailable. A third walks a node tree to decide whether it holds anything meaningful, and the
 * last reports keyboard visibility from window types.
 */
package wang.chitu.mobile.lab.phone.a11y

internal object WindowContent {
    enum class RootGap {
        FRONT,
        PARTIAL,
    }

    /**
     * An empty list gives FRONT, and a list with at least one window gives PARTIAL.
     */
    fun rootGap(readableWindows: List<UiWindow>): RootGap =
        if (readableWindows.isEmpty()) RootGap.FRONT else RootGap.PARTIAL

    /**
     * True if either flag is set, or if the window list is empty.
     */
    fun unavailable(
        hidden: Boolean,
        unreadable: Boolean,
        windows: List<UiWindow>,
    ): Boolean = hidden || unreadable || windows.isEmpty()

    /**
     * Recurses depth first, so one qualifying descendant makes the whole tree usable; a childless
     * node with no text, desc, hint, interaction flag or range counts only through its class name.
     */
    fun usable(root: UiNode?): Boolean =
        if (root == null) false
        // A node with empty bounds counts only through its descendants.
        else if (root.bounds.isEmpty) root.children.any(::usable)
        else
            root.text?.isNotBlank() == true ||
                root.desc?.isNotBlank() == true ||
                root.hint?.isNotBlank() == true ||
                root.clickable ||
                root.longClickable ||
                root.editable ||
                root.scrollable ||
                root.checkable ||
                root.rangeCurrent != null ||
                root.children.any(::usable) ||
                root.className
                    .substringAfterLast('.')
                    .let { className ->
                        // An empty layout container is not UI content.
                        if (root.children.isEmpty() && className.isNotEmpty() &&
                            className != "View" && className != "ViewGroup" &&
                            className != "DecorView" && className != "ComposeView" &&
                            className != "AndroidComposeView" && !className.endsWith("Layout")
                        ) when {
                            // Named leaves count; any other leaf counts only if its full class
                            // name is outside the android, androidx and com.android prefixes.
                            className.endsWith("SurfaceView") -> true
                            className == "TextureView" || className.endsWith("WebView") -> true
                            className == "ImageView" -> true
                            else -> !root.className.startsWith("android.") &&
                                !root.className.startsWith("androidx.") &&
                                !root.className.startsWith("com.android.")
                        } else false
                    }

    fun keyboardShown(
        windowTypes: List<Int>?,
        inputMethodType: Int,
    ): Boolean? =
        if (windowTypes.isNullOrEmpty()) {
            // Null means no window types were given, so keyboard state is unknown rather than
            // false.
            null
        } else {
            windowTypes.any { it == inputMethodType }
        }
}

/*
 * Compares two reduced screen snapshots, the current one and a previous one. Windows are copied
 * into a private data class so list equality checks id, kind, package, title and bounds.
 * comparableTo, sameContext and changedFrom grade the difference, keyboardChange yields a
 * ScreenVerdict keyboard text, and reusableCoordinates is the strictest test.
 */
package wang.chitu.mobile.lab.phone.a11y

/** 纯 JVM 观测比较模型：比较前后两次界面快照。 */
internal class ScreenObservation(
    val packageName: String?,
    windows: List<UiWindow>,
    val screen: Box,
    val keyboardShown: Boolean?,
    val unavailable: Boolean,
    val incomplete: Boolean,
    val elements: List<String>,
) {
    private val windows: List<Window> = windows.map {
        Window(it.id, it.kind, it.packageName, it.title, it.bounds)
    }

    /**
     * False if either side is unavailable, incomplete or has no elements.
     */
    fun comparableTo(previous: ScreenObservation): Boolean =
        !unavailable && !previous.unavailable &&
            !incomplete && !previous.incomplete &&
            elements.isNotEmpty() && previous.elements.isNotEmpty()

    /**
     * A null package or an empty window list never counts as the same context, even when both
     * sides match.
     */
    fun sameContext(previous: ScreenObservation): Boolean =
        packageName != null && packageName == previous.packageName &&
            windows.isNotEmpty() && windows == previous.windows &&
            screen == previous.screen

    fun changedFrom(previous: ScreenObservation): Boolean =
        !sameContext(previous) || elements != previous.elements ||
            keyboardShown != previous.keyboardShown

    fun keyboardChange(previous: ScreenObservation): String? {
        if (packageName == null || packageName != previous.packageName ||
            windows.map { it.id to it.packageName } != previous.windows.map { it.id to it.packageName }) {
            return null
        }
        return when {
            previous.keyboardShown == true && keyboardShown == false -> ScreenVerdict.KEYBOARD_HIDDEN
            previous.keyboardShown == false && keyboardShown == true -> ScreenVerdict.KEYBOARD_SHOWN
            else -> null
        }
    }

    fun reusableCoordinates(previous: ScreenObservation): Boolean =
        !unavailable && !previous.unavailable &&
            !incomplete && !previous.incomplete &&
            keyboardShown != null && keyboardShown == previous.keyboardShown &&
            sameContext(previous) && elements == previous.elements

    private data class Window(
        val id: Int,
        val kind: WindowKind,
        val packageName: String?,
        val title: String?,
        val bounds: Box,
    )
}

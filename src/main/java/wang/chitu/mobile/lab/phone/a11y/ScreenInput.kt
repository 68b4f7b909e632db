/*
 * Bundles one screen's package, size, keyboard state and windows with an optional detail flag,
 * previous keys, notes and a 3000-character default budget.
 */
package wang.chitu.mobile.lab.phone.a11y

internal class ScreenInput(
    val screenId: String,
    val appLabel: String?,
    val packageName: String?,
    val screenWidth: Int,
    val screenHeight: Int,
    val keyboardShown: Boolean?,
    val windows: List<UiWindow>,
    val detail: Boolean = false,
    val previousKeys: Set<String>? = null,
    val notes: List<String> = emptyList(),
    val unreadable: Boolean = false,
    val charBudget: Int = 3000,
)

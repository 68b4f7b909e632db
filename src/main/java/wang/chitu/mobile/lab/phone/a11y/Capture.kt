package wang.chitu.mobile.lab.phone.a11y

import android.os.Build
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo

/**
 * 一帧的采集结果：可见窗口、原生节点与前台判定。
 */
class Capture internal constructor(
    /** 可见窗口。 */
    internal val windows: List<UiWindow>,
    /** 扁平化的原生节点；下标即 ref。 */
    val natives: List<AccessibilityNodeInfo>,
    /** 软键盘是否弹出。 */
    val keyboardShown: Boolean?,
    /** 屏幕范围。 */
    val screen: Box,
    val packageName: String?,
    /** 本帧前台是否为被控 App。 */
    val ownAppInFront: Boolean,
    /** 本帧前台是否为系统界面。 */
    val systemInFront: Boolean,
    val truncated: Boolean,
    /** 本帧是否只读到了部分内容。 */
    val partial: Boolean = false,
    /** 被挡住的窗口标题。 */
    val hiddenWindowTitle: String? = null,
    /** 可见但本帧读不出内容的窗口标题。 */
    val unreadableWindowTitle: String? = null,
    /** 采集时刻（uptimeMillis）。 */
    val takenAt: Long = SystemClock.uptimeMillis(),
) {
    /** 按 ref 取原生节点，越界返回 null。 */
    fun native(ref: Int): AccessibilityNodeInfo? = natives.getOrNull(ref)

    /** 窗口的屏幕范围；找不到该窗口返回 null。 */
    fun windowBounds(id: Int): Box? = windows.firstOrNull { it.id == id }?.bounds

    /** API 33 以下归还本帧的原生节点。 */
    fun recycle() {
        // From API 33 node recycling does nothing. runCatching lets one node that fails to recycle
        // (for example, one already recycled) leave the rest still recycled. Nodes from this frame
        // must not be used afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            natives.forEach { node -> runCatching { node.recycle() } }
        }
    }
}

package wang.chitu.mobile.lab.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
import android.view.accessibility.AccessibilityWindowInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import wang.chitu.mobile.lab.ChiTuConnectionService
import wang.chitu.mobile.lab.ChiTuPhoneModule

/**
 * 读屏与代操作的无障碍服务：连接期间对 ChiTuPhone 可见，每个无障碍事件都让 [clock] 走一格。
 */
class PhoneObservationService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (connected === this) connected = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (connected === this) connected = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        clock.tick(event?.packageName)
    }

    override fun onInterrupt() {}

    /** 读可交互窗口：每个窗口的节点树变成 [UiNode]，ref 是原生节点在 natives 里的下标。 */
    internal fun capture(): Capture {
        val natives = ArrayList<AccessibilityNodeInfo>()
        var truncated = false
        fun read(node: AccessibilityNodeInfo, depth: Int): UiNode? {
            if (natives.size >= NODE_CAP || depth > DEPTH_CAP) { truncated = true; return null }
            val ref = natives.size
            natives.add(node)
            val bounds = Rect().also(node::getBoundsInScreen)
            val actions = node.actionList.map(AccessibilityAction::getId).toSet()
            val scroll = SCROLLS.entries.sumOf { (action, bit) -> if (action.id in actions) bit else 0 }
            val children = (0 until node.childCount).mapNotNull { node.getChild(it)?.let { child -> read(child, depth + 1) } }
            return UiNode(
                ref, node.className?.toString().orEmpty(), node.text?.toString(), node.contentDescription?.toString(),
                node.hintText?.toString(), node.viewIdResourceName, Box(bounds.left, bounds.top, bounds.right, bounds.bottom),
                node.isClickable, node.isLongClickable, node.isEditable, node.isScrollable, node.isCheckable, node.isChecked,
                node.isSelected, node.isFocused, node.isEnabled, node.isPassword, node.isHeading, node.isShowingHintText, scroll,
                node.extras.getCharSequence(ROLE_DESCRIPTION)?.toString(), node.stateDescription?.toString(),
                node.rangeInfo?.current, node.rangeInfo?.max, children,
            )
        }
        val infos = windows.orEmpty()
        val windows = ArrayList<UiWindow>()
        var hidden: String? = null
        var unreadable: String? = null
        var partial = false
        var front: AccessibilityWindowInfo? = null
        var frontPackage: String? = null
        for (info in infos) {
            val bounds = Rect().also(info::getBoundsInScreen)
            val native = info.root
            val root = native?.let { read(it, 0) }
            if (front == null && info.type != AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                front = info
                frontPackage = native?.packageName?.toString()
            }
            val window = UiWindow(
                info.id, if (info.type == AccessibilityWindowInfo.TYPE_APPLICATION) WindowKind.APP else WindowKind.SYSTEM,
                native?.packageName?.toString(), info.title?.toString(), Box(bounds.left, bounds.top, bounds.right, bounds.bottom), root,
            )
            if (WindowContent.usable(root)) windows.add(window)
            else if (info.type != AccessibilityWindowInfo.TYPE_INPUT_METHOD) when (WindowContent.rootGap(windows)) {
                // 最前面的窗口读不出内容；后面的读不出只算部分读到。
                WindowContent.RootGap.FRONT -> unreadable = unreadable ?: info.title?.toString().orEmpty()
                WindowContent.RootGap.PARTIAL -> { partial = true; hidden = hidden ?: info.title?.toString().orEmpty() }
            }
        }
        val metrics = DisplayMetrics().also { getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(it) }
        return Capture(
            windows, natives, WindowContent.keyboardShown(infos.map { it.type }, AccessibilityWindowInfo.TYPE_INPUT_METHOD),
            Box(0, 0, metrics.widthPixels, metrics.heightPixels), frontPackage, frontPackage == packageName,
            front != null && front.type != AccessibilityWindowInfo.TYPE_APPLICATION, truncated, partial, hidden, unreadable,
        )
    }

    /** 点击、填字或前后滚动一个节点。 */
    internal fun perform(node: AccessibilityNodeInfo, kind: String, value: String?): Boolean = when (kind) {
        "tap" -> node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        "type" -> node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value)
        })
        "scroll" -> node.performAction(if (value == "backward") AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD else AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
        else -> false
    }

    /** 在屏幕坐标上点一下。 */
    internal fun tap(x: Int, y: Int): Boolean {
        val path = Path().apply { moveTo(x.toFloat(), y.toFloat()) }
        return dispatchGesture(GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, 60)).build(), null, null)
    }

    /** 截屏；平台不给时返回 null。 */
    internal fun screenshot(): Pair<Bitmap, Long>? {
        var shot: Pair<Bitmap, Long>? = null
        val done = CountDownLatch(1)
        runCatching {
            takeScreenshot(Display.DEFAULT_DISPLAY, shots, object : TakeScreenshotCallback {
                override fun onSuccess(result: ScreenshotResult) {
                    shot = runCatching {
                        result.hardwareBuffer.use { buffer ->
                            Bitmap.wrapHardwareBuffer(buffer, result.colorSpace)!!.copy(Bitmap.Config.ARGB_8888, false) to result.timestamp
                        }
                    }.getOrNull()
                    done.countDown()
                }

                override fun onFailure(errorCode: Int) = done.countDown()
            })
            done.await(5, TimeUnit.SECONDS)
        }
        return shot
    }

    /** 手机控制归连接载体的 owner；stop 取消该 owner 的等待并忘掉它最近一次观察。 */
    class Control {
        private val epochs = ConcurrentHashMap<String, Int>()
        private val observations = ConcurrentHashMap<String, ChiTuPhoneModule.Observation>()

        /** 正在运行的载体的 owner；载体没在跑时为 null。 */
        fun owner(): String? = ChiTuConnectionService.owner()

        /** 本轮等待的取消条件：owner 被 stop，或载体换了 owner。 */
        fun cancelled(owner: String): () -> Boolean {
            val epoch = epochs[owner] ?: 0
            return { (epochs[owner] ?: 0) != epoch || owner() != owner }
        }

        internal fun last(owner: String): ChiTuPhoneModule.Observation? = observations[owner]

        internal fun keep(owner: String, observation: ChiTuPhoneModule.Observation) {
            observations[owner] = observation
        }

        fun stop(owner: String) {
            epochs.merge(owner, 1, Int::plus)
            observations.remove(owner)
        }
    }

    companion object {
        private const val NODE_CAP = 1500
        private const val DEPTH_CAP = 64
        private const val ROLE_DESCRIPTION = "AccessibilityNodeInfo.roleDescription"
        private val SCROLLS = mapOf(
            AccessibilityAction.ACTION_SCROLL_FORWARD to Scroll.FORWARD, AccessibilityAction.ACTION_SCROLL_BACKWARD to Scroll.BACKWARD,
            AccessibilityAction.ACTION_SCROLL_UP to Scroll.UP, AccessibilityAction.ACTION_SCROLL_DOWN to Scroll.DOWN,
            AccessibilityAction.ACTION_SCROLL_LEFT to Scroll.LEFT, AccessibilityAction.ACTION_SCROLL_RIGHT to Scroll.RIGHT,
        )
        private val shots = Executors.newSingleThreadExecutor { Thread(it, "chitu-screenshot").apply { isDaemon = true } }

        /** 已连接的服务实例；未连接为 null。 */
        @Volatile var connected: PhoneObservationService? = null
            private set

        val clock = EventClock()
        val control = Control()
    }
}

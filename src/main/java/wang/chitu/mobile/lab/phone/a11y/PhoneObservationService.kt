package wang.chitu.mobile.lab.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** 读屏与代操作的无障碍服务。 */
class PhoneObservationService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** 手机控制的归属：连接载体的 owner。 */
    class Control {
        fun stop(owner: String) {}
    }

    companion object {
        val control = Control()
    }
}

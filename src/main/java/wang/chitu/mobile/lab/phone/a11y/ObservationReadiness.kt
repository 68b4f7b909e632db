/*
 * Maps service and screen state to one readiness code; a locked screen reports SCREEN_LOCKED even
 * when it is also off.
 */
package wang.chitu.mobile.lab.phone.a11y

object ObservationReadiness {
    fun status(connected: Boolean, interactive: Boolean, locked: Boolean): String = when {
        !connected -> "ACCESSIBILITY_DISABLED"
        locked -> "SCREEN_LOCKED"
        !interactive -> "SCREEN_OFF"
        else -> "READY"
    }
}

/*
 * Decides whether a captured frame still matches the current screen by comparing package and
 * epoch.
 */
package wang.chitu.mobile.lab.phone.a11y

internal object VisualFrameContext {
    fun matches(
        capturedPackage: String?,
        currentPackage: String?,
        capturedEpoch: Long,
        currentEpoch: Long,
    ): Boolean {
        // Equal non-null packages match at any epoch; if both packages are null, the epochs must
        // also be equal.
        val samePackage = capturedPackage == currentPackage
        return samePackage &&
            (capturedPackage != null ||
                capturedEpoch == currentEpoch)
    }
}

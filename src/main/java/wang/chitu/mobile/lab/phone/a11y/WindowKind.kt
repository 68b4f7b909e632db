/*
 * Sorts each window as either an app window or a system window.
 */
package wang.chitu.mobile.lab.phone.a11y

internal enum class WindowKind { APP, SYSTEM }

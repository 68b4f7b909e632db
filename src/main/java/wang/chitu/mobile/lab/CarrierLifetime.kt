/*
 * Models one carrier generation. Its stop callbacks run once when close is called, each in
 * runCatching. A wait on a closed or mismatched id runs at once.
 */
package wang.chitu.mobile.lab

internal class CarrierLifetime(val id: String) {
    private val waiters = mutableListOf<() -> Unit>()
    private var closed = false

    /**
     * Returns false only when 16 waiters are already held and the callback was not stored.
     */
    fun waitUntilStopped(expectedId: String, onStop: () -> Unit): Boolean {
        if (closed || expectedId != id) {
            onStop()
            return true
        }
        if (waiters.size >= MAX_WAITERS) return false
        waiters.add(onStop)
        return true
    }

    fun close() {
        if (closed) return
        closed = true
        val callbacks = waiters.toList()
        waiters.clear()
        callbacks.forEach { callback -> runCatching(callback) }
    }

    companion object {
        const val MAX_WAITERS = 16
    }
}

package wang.chitu.mobile.lab.phone.a11y

import android.os.Looper
import android.os.SystemClock

/**
 * 无障碍事件计时器：记录事件数与最近事件时刻，供等待页面静止使用。
 */
class EventClock {
    /** 已收到的无障碍事件数。 */
    @Volatile
    var count = 0L
        private set

    /** 最近一次事件的 uptimeMillis。 */
    @Volatile
    var lastAt = 0L
        private set

    /** 最近一次带包名的事件的包名。 */
    @Volatile
    var lastPackage: String? = null
        private set

    private val lock = Object()

    /** 每收到一个无障碍事件调用一次，并唤醒等待者。 */
    fun tick(packageName: CharSequence?) {
        synchronized(lock) {
            count += 1
            lastAt = SystemClock.uptimeMillis()
            if (packageName != null) {
                lastPackage = packageName.toString()
            }
            lock.notifyAll()
        }
    }

    /**
     * 等待页面静止：先在 [firstMs]（不超过 [maxMs]）内等到 [since] 之后的第一个
     * 事件，再等到最近事件后 [quietMs] 内没有新事件，或总时长达到 [maxMs]。
     * 主线程上不等待，只返回是否已有新事件。
     *
     * @return false = 在等第一个事件时超时或被取消
     */
    fun settle(since: Long, firstMs: Long, quietMs: Long, maxMs: Long, cancelled: () -> Boolean = { false }): Boolean {
        // Never blocks the main looper; there it only reports whether any event arrived after
        // since.
        if (Looper.myLooper() == Looper.getMainLooper()) return count != since
        val start = SystemClock.uptimeMillis()
        synchronized(lock) {
            // 等第一个新事件
            while (count == since) {
                // The first-event wait is capped by maxMs.
                val until = minOf(start + maxMs, start + firstMs) - SystemClock.uptimeMillis()
                if (until <= 0 || cancelled()) return false
                // Waits are capped at 100 ms so cancelled is polled even when no events arrive.
                lock.wait(until.coerceAtMost(100L))
            }
            // 等到一段 quietMs 内无新事件，最多到 maxMs
            while (true) {
                val now = SystemClock.uptimeMillis()
                // Once the first event is seen, reaching maxMs still returns true, even if events
                // keep coming.
                if (now >= start + maxMs || cancelled()) return true
                val remaining = lastAt + quietMs - now
                if (remaining <= 0) return true
                // The 1 ms floor keeps the value off 0, because wait(0) waits with no timeout.
                lock.wait(remaining.coerceAtMost(start + maxMs - now).coerceAtMost(100L).coerceAtLeast(1L))
            }
        }
    }

    /**
     * 在非主线程上等待 [ms] 毫秒，可被 [cancelled] 提前结束；主线程上直接返回。
     */
    fun pause(ms: Long, cancelled: () -> Boolean = { false }) {
        if (Looper.myLooper() == Looper.getMainLooper()) return
        val deadlineMs = SystemClock.uptimeMillis() + ms
        synchronized(lock) {
            while (true) {
                val until = deadlineMs - SystemClock.uptimeMillis()
                if (until <= 0 || cancelled()) break
                // A 50 ms cap keeps cancellation responsive.
                lock.wait(until.coerceAtMost(50))
            }
        }
    }
}

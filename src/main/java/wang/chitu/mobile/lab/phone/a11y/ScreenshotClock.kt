package wang.chitu.mobile.lab.phone.a11y

/**
 * 将 Android 截图的开机单调时间戳换算为自 epoch 起的墙钟毫秒。
 */
internal object ScreenshotClock {
    /**
     * E.g. uptime 5000, a shot at 4200 and wall time 100000 give 99200.
     */
    fun wallTime(timestamp: Long, uptimeMillis: Long, wallTimeMillis: Long): Long =
        wallTimeMillis - (uptimeMillis - timestamp)
}

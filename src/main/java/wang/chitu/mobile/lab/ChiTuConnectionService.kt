/*
 * Runs an Android foreground service that hosts at most one headless React Native task, for one
 * owner at a time. The companion's `start` registers a request in the shared `starts` queue with a
 * 10-second timeout and launches the service with the request id. `onStartCommand` looks that
 * request up, checks that the React context still matches, takes a partial wake lock, starts the
 * headless task and settles the request. `releaseRuntime` tears the runtime down and is reached
 * from the stop action, owner replacement, `stopOwner`, failures and `onDestroy`. The companion's
 * `running` field exposes the active instance to `status`, `owner` and `waitUntilStopped`.
 */
package wang.chitu.mobile.lab

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.UUID
import wang.chitu.mobile.lab.phone.a11y.PhoneObservationService

internal class ChiTuConnectionService : Service() {
  private var taskId: Int? = null
  private var wakeLock: PowerManager.WakeLock? = null
  private var taskContext: ReactContext? = null
  private var lifetime: CarrierLifetime? = null
  /**
   * Kept so that `stopSelfResult` stops the service only when no newer start command has arrived
   * since.
   */
  private var latestStartId = 0
  private var ownerId: String? = null
  private val main = Handler(Looper.getMainLooper())
  /**
   * Each run re-acquires a 2-minute lease and reschedules itself after 1 minute, so the lock keeps
   * a minute of slack. It stops rescheduling once `taskId` clears or the lock object is replaced,
   * so a leftover runnable never renews a newer lock.
   */
  private val renewWakeLock = object : Runnable {
    override fun run() {
      if (taskId == null) return
      val lock = wakeLock ?: return
      runCatching { lock.acquire(WAKE_LOCK_LEASE_MS) }
      if (taskId != null && wakeLock === lock) main.postDelayed(this, WAKE_LOCK_RENEW_MS)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    latestStartId = startId
    // The notification's stop button arrives here and tears down whatever owner is running.
    if (intent?.action == ACTION_STOP_CONTROL) {
      releaseRuntime()
      stopIfIdle()
      return START_NOT_STICKY
    }
    // Any other action, including a null intent, only stops the service when nothing is running or
    // pending.
    if (intent?.action != ACTION_START) {
      stopIfIdle()
      return START_NOT_STICKY
    }
    val requestId = intent?.getStringExtra("requestId")
    val request = requestId?.let(starts::get)
    try {
      // Foreground is entered before any check, because a service launched with
      // `startForegroundService` must call `startForeground` even when its request has already
      // gone.
      enterForeground()
      // A missing request means it was never registered or has already been removed from `starts`,
      // for example after the timeout settled it.
      if (request == null) {
        if (taskId == null) releaseRuntime()
        stopIfIdle()
        reportRetiredProbeIntent(requestId, true)
        return START_NOT_STICKY
      }
      val host = (application as ReactApplication).reactHost
        ?: error("RN_HOST_UNAVAILABLE")
      val reactContext = host.currentReactContext ?: error("RN_HOST_UNAVAILABLE")
      // The request must come from the React context the host holds now; a request from a replaced
      // context fails here.
      check(reactContext === request.value) { "RN_OWNER_REPLACED" }
      // A different owner replaces the current runtime. Foreground is entered again because
      // `releaseRuntime` removed the notification.
      if (taskId != null && ownerId != request.owner) {
        releaseRuntime()
        enterForeground()
      }
      if (taskId == null) {
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "$packageName:connection",
        ).apply {
          // Without reference counting, each timed acquire only extends the lease, and one release
          // frees the lock.
          setReferenceCounted(false)
          acquire(WAKE_LOCK_LEASE_MS)
        }
        lifetime = CarrierLifetime(UUID.randomUUID().toString())
        taskContext = reactContext
        ownerId = request.owner
        running = this
        val headlessContext = HeadlessJsTaskContext.getInstance(reactContext)
        val payload = Arguments.createMap().apply {
          putString("lifetimeId", lifetime?.id)
        }
        taskId = headlessContext.startTask(
          HeadlessJsTaskConfig("ChiTuMobileConnection", payload, 0, true),
        )
        main.postDelayed(renewWakeLock, WAKE_LOCK_RENEW_MS)
      }
      // `requestId` is non-null here, because `request` was found under it.
      starts.settle(requestId!!, CarrierStartQueue.Outcome.STARTED)
      return START_NOT_STICKY
    } catch (_: Exception) {
      // Teardown happens only when nothing was running or the failing request belongs to the
      // current owner, so another owner's running task is left alone.
      if (taskId == null || ownerId == request?.owner) releaseRuntime()
    }
    if (requestId != null) starts.settle(requestId, CarrierStartQueue.Outcome.FAILED)
    stopIfIdle()
    reportRetiredProbeIntent(requestId, false)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    releaseRuntime()
    super.onDestroy()
  }

  private fun enterForeground() {
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL, "赤兔手机联动", NotificationManager.IMPORTANCE_LOW),
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(
        7402,
        notification(),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
      )
      return
    }
    startForeground(7402, notification())
  }

  private fun releaseRuntime() {
    // The global is cleared only if it still points at this instance.
    if (running === this) running = null
    main.removeCallbacks(renewWakeLock)
    val context = taskContext
    val id = taskId
    val carrier = lifetime
    val owner = ownerId
    // All fields are cleared before any outside call, so re-entrant calls see an idle service.
    taskId = null
    taskContext = null
    lifetime = null
    ownerId = null
    owner?.let(PhoneObservationService.control::stop)
    // The stopped event is best effort; a context that can no longer emit is ignored.
    runCatching {
      context
        ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit("chitu.phone.stopped", Arguments.createMap().apply { putString("owner", owner) })
    }
    try {
      if (context != null && id != null) {
        try {
          HeadlessJsTaskContext.getInstance(context).finishTask(id)
        } catch (_: Exception) {
          // A task that can no longer be finished is dropped along with the runtime.
        }
      }
    } finally {
      // This sits in `finally` so that the wake lock is released even if finishing the task
      // throws.
      runCatching { wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release() }
      wakeLock = null
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    carrier?.close()
  }

  private fun stopIfIdle() {
    // Pending starts keep the service alive, because their intents still need a foreground service
    // to land in.
    if (taskId == null && starts.size == 0) {
      stopSelfResult(latestStartId)
    }
  }

  private fun notification(): Notification {
    val builder = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
      .setContentTitle("赤兔 · 手机联动")
      .setContentText("后台连接服务运行中 · 点击返回赤兔")
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
    // The tap-to-open intent is attached only when the package has a launcher activity.
    packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
      builder.setContentIntent(
        PendingIntent.getActivity(
          this,
          0,
          launch,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        ),
      )
    }
    builder.addAction(
      android.R.drawable.ic_media_pause,
      "停止手机控制",
      PendingIntent.getService(
        this,
        7403,
        Intent(this, ChiTuConnectionService::class.java).setAction(ACTION_STOP_CONTROL),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      ),
    )
    return builder.build()
  }

  companion object {
    private const val CHANNEL = "chitu_mobile_lab"
    private const val START_TIMEOUT_MS = 10_000L
    private const val WAKE_LOCK_LEASE_MS = 2 * 60_000L
    private const val WAKE_LOCK_RENEW_MS = 60_000L
    private const val ACTION_START = "wang.chitu.mobile.lab.START"
    private const val ACTION_STOP_CONTROL = "wang.chitu.mobile.lab.STOP_CONTROL"
    /**
     * This queue is shared by every instance and by the companion functions, so requests outlive
     * any single service object.
     */
    private val starts = CarrierStartQueue<ReactApplicationContext>()
    private val probeLease = CarrierProbeLease()
    private var running: ChiTuConnectionService? = null
    private val retiredProbeIntents =
      mutableMapOf<String, Pair<String, (Boolean) -> Unit>>()

    fun owner(): String? = running?.ownerId

    /**
     * Returns whether a service is running and, if so, its current lifetime id.
     */
    fun status(): Pair<Boolean, String?> {
      val service = running
      return (service != null) to service?.lifetime?.id
    }

    // Probe acquisition is never granted.
    internal fun acquireProbe(token: String, owners: Set<String>): Boolean = false

    /**
     * Drops every retired probe entry tied to this token before releasing the lease.
     */
    internal fun releaseProbe(token: String) {
      retiredProbeIntents.entries.removeAll { it.value.first == token }
      probeLease.release(token)
    }

    fun start(context: ReactApplicationContext, owner: String, promise: Promise) {
      // While the probe lease forbids this owner, the start is rejected without queuing anything.
      if (!probeLease.allows(owner)) {
        promise.reject("CARRIER_FENCE_BUSY", "原生竞争检查正在进行，请稍后重试")
        return
      }
      val requestId = UUID.randomUUID().toString()
      val timeout = Handler(Looper.getMainLooper())
      val timedOut = Runnable {
        starts.settle(requestId, CarrierStartQueue.Outcome.EXPIRED)
      }
      // The callback cancels the timeout and maps each queue outcome to resolving or rejecting the
      // promise.
      val queued = starts.register(requestId, owner, context) { outcome ->
        timeout.removeCallbacks(timedOut)
        when (outcome) {
          CarrierStartQueue.Outcome.STARTED -> promise.resolve(null)
          CarrierStartQueue.Outcome.EXPIRED ->
            promise.reject("FGS_START_TIMEOUT", "前台服务启动超时，请在 App 前台重试")
          CarrierStartQueue.Outcome.FAILED ->
            promise.reject("FGS_START_REFUSED", "Android 拒绝启动前台服务，请在 App 前台操作")
          CarrierStartQueue.Outcome.CANCELLED ->
            promise.reject("CARRIER_OWNER_RETIRED", "原生会话已退出")
        }
      }
      if (!queued) {
        promise.reject("CARRIER_STARTS_FULL", "前台服务启动队列已满")
        return
      }
      // The timeout is armed only after a successful register. When it fires, it settles the
      // request as EXPIRED.
      timeout.postDelayed(timedOut, START_TIMEOUT_MS)
      try {
        ContextCompat.startForegroundService(
          context,
          Intent(context, ChiTuConnectionService::class.java)
            .setAction(ACTION_START)
            .putExtra("requestId", requestId),
        )
      } catch (_: Exception) {
        // `startForegroundService` can throw, for example under background-start limits, and the
        // request is then settled as FAILED.
        starts.settle(requestId, CarrierStartQueue.Outcome.FAILED)
      }
    }

    /**
     * Pending starts for this owner are cancelled first. The running runtime is torn down only if
     * it belongs to this owner.
     */
    fun stopOwner(owner: String) {
      starts.cancelOwner(owner)
      val service = running
      if (service != null && service.ownerId == owner) {
        service.releaseRuntime()
        service.stopIfIdle()
      }
    }

    /**
     * Resolves at once when nothing is running; otherwise the id and the callback are handed to
     * the current lifetime, which may refuse a waiter.
     */
    fun waitUntilStopped(lifetimeId: String, promise: Promise) {
      val lifetime = running?.lifetime
      if (lifetime == null) {
        promise.resolve(null)
        return
      }
      if (!lifetime.waitUntilStopped(lifetimeId) { promise.resolve(null) }) {
        promise.reject("CARRIER_WAITERS_FULL", "前台服务等待队列已满")
      }
    }

    internal fun dispatchRetiredProbeIntent(
      context: ReactApplicationContext,
      token: String,
      owner: String,
      outcome: CarrierStartQueue.Outcome,
      handled: (Boolean) -> Unit,
    ) {
      // Dispatching retired probe intents is unsupported; every call fails the check.
      check(false)
    }

    /**
     * Removes the entry stored under the request id and passes `handled` to its callback, ignoring
     * any error the callback throws.
     */
    private fun reportRetiredProbeIntent(requestId: String?, handled: Boolean) {
      retiredProbeIntents.remove(requestId)?.second?.let { deliver ->
        runCatching { deliver(handled) }
      }
    }
  }
}

/*
 * Exposes microphone capture and spoken-reply playback to React Native JavaScript. Capture streams
 * 16 kHz mono PCM chunks as base64 "chitu.voice" events from a dedicated reader thread until
 * stopped, backgrounded or capped. Reply playback validates a speech endpoint, then on a single
 * worker thread POSTs the text, caches the returned WAV under a hash key, trims the cache and
 * hands the file to a MediaPlayer on the main thread. Capture state is guarded by lock and reply
 * state by replyLock. Both features refuse to start unless onHostResume has marked the app
 * foreground, and invalidate shuts everything down.
 */
package wang.chitu.mobile.lab

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Registers itself as a lifecycle listener at construction, which is what drives the foreground
 * flag that start and speakReply check.
 */
class ChiTuVoiceModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {
  /**
   * Holds at most one running capture and is guarded by lock; the reader thread clears it when it
   * finishes, so start reports VOICE_BUSY until then.
   */
  private var capture: Capture? = null
  /**
   * The current reply run, guarded by replyLock; active compares against it by identity, so
   * replacing it makes an older run's worker and player stand down.
   */
  private var reply: ReplyRun? = null
  private val lock = Any()
  private val replyLock = Any()
  private val audioMain = Handler(Looper.getMainLooper())
  /**
   * One worker with a queue of two: while one task runs and two wait, execute throws and
   * speakReply reports REPLY_BUSY.
   */
  private val audioWork = ThreadPoolExecutor(
    1,
    1,
    30,
    TimeUnit.SECONDS,
    ArrayBlockingQueue(2),
  ) {
    Thread(it, "ChiTuReplyAudio")
  }
  /**
   * Starts false and changes only in the lifecycle callbacks, so nothing can start before the
   * first onHostResume.
   */
  @Volatile private var foreground = false
  @Volatile private var closed = false

  /**
   * settled lets only the first of fail or ready settle the promise; later calls are no-ops, so a
   * resolved playback is not rejected when it is released.
   */
  private class ReplyRun(val id: String, val promise: Promise) {
    val settled = AtomicBoolean(false)
    @Volatile var cancelled = false
    @Volatile var connection: HttpURLConnection? = null
    /**
     * Assigned and released only inside audioMain posts, so it is touched on the main thread.
     */
    var player: MediaPlayer? = null

    fun fail(code: String) {
      if (settled.compareAndSet(false, true)) promise.reject(code, "朗读未完成，文字回复已保留")
    }

    fun ready() {
      if (settled.compareAndSet(false, true)) promise.resolve(null)
    }
  }

  private class Capture(val id: String, val recorder: AudioRecord) {
    @Volatile var running = true
    @Volatile var reason = "stopped"
    /**
     * Promises from stop calls; the reader thread resolves them once the recorder is released.
     */
    val waiters = mutableListOf<Promise>()
  }

  init {
    context.addLifecycleEventListener(this)
  }

  override fun getName() = "ChiTuVoice"

  /**
   * Events are dropped after invalidate or when no React instance is active.
   */
  private fun emit(value: WritableMap) {
    if (!closed && context.hasActiveReactInstance()) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("chitu.voice", value)
    }
  }

  @ReactMethod fun addListener(event: String) = Unit
  @ReactMethod fun removeListeners(count: Double) = Unit

  /**
   * The whole method holds lock, so two concurrent starts cannot both pass the capture null check.
   */
  @ReactMethod fun start(id: String, promise: Promise) {
    synchronized(lock) {
      if (closed || !foreground || context.currentActivity == null) {
        promise.reject("VOICE_BACKGROUND", "请在赤兔前台使用语音输入")
        return
      }
      if (capture != null) {
        promise.reject("VOICE_BUSY", "麦克风正在使用")
        return
      }
      if (!id.matches(Regex("[a-zA-Z0-9-]{16,80}"))) {
        promise.reject("VOICE_FAILED", "录音未开始")
        return
      }
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED) {
        promise.reject("VOICE_PERMISSION", "请允许使用麦克风")
        return
      }
      // Buffer is twice the platform minimum but at least 12800 bytes, four reads of 3200; for
      // example a minimum of 1280 gives max(2560, 12800) = 12800.
      val recorder = runCatching {
        val minimum = AudioRecord.getMinBufferSize(
          16000,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minimum <= 0) error("Recorder buffer unavailable")
        AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION,
          16000,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          max(minimum * 2, 3200 * 4),
        )
      }.getOrNull()
      // A recorder that fails to initialize or to enter recording is released before rejecting.
      if (recorder == null || runCatching {
          check(recorder.state == AudioRecord.STATE_INITIALIZED)
          recorder.startRecording()
          check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING)
        }.isFailure) {
        runCatching { recorder?.release() }
        capture = null
        promise.reject("VOICE_MICROPHONE", "麦克风不可用，请检查权限或其他录音应用")
        return
      }
      val run = Capture(id, recorder)
      capture = run
      // capture is assigned before the thread starts, so a stop arriving immediately can find it.
      thread(name = "ChiTuVoicePCM") { read(run) }
      promise.resolve(null)
    }
  }

  private fun read(run: Capture) {
    var total = 0
    // 3200 bytes is 1600 samples, 100 ms of 16 kHz 16-bit mono audio.
    val bytes = ByteArray(3200)
    try {
      while (run.running && !closed) {
        val count = run.recorder.read(bytes, 0, bytes.size, AudioRecord.READ_BLOCKING)
        // A zero or negative count ends the loop; reason becomes "error" only if no stopCapture
        // call already set running to false and its own reason.
        if (count <= 0) {
          if (run.running) run.reason = "error"
          break
        }
        total += count
        var squares = 0.0
        // Samples are little-endian: the low byte is masked, the high byte keeps its sign;
        // stopping at count - 1 skips an odd trailing byte.
        for (index in 0 until count - 1 step 2) {
          val sample = ((bytes[index].toInt() and 0xff) or
            (bytes[index + 1].toInt() shl 8)).toShort().toDouble()
          squares += (sample / 32768.0) * (sample / 32768.0)
        }
        emit(Arguments.createMap().apply {
          putString("sessionId", run.id)
          putString("type", "pcm")
          putString("data", Base64.encodeToString(bytes, 0, count, Base64.NO_WRAP))
          // Level is the RMS of the normalized samples times six, clipped to 1; an RMS of 0.1
          // gives 0.6, and 0.2 or more gives 1.0.
          putDouble("level", (sqrt(squares / max(1, count / 2)) * 6).coerceIn(0.0, 1.0))
        })
        // 300 seconds of 16 kHz 16-bit mono audio.
        if (total >= 16000 * 2 * 300) {
          run.reason = "limit"
          break
        }
      }
    } catch (exception: Exception) {
      if (run.running) run.reason = "error"
    } finally {
      run.running = false
      runCatching { run.recorder.stop() }
      runCatching { run.recorder.release() }
      // Clears the last chunk of audio from memory.
      bytes.fill(0)
      val promises = synchronized(lock) {
        // Clears the slot only if it still holds this run; waiters are taken and the list emptied
        // under the same lock that stop uses to add them.
        if (capture === run) capture = null
        run.waiters.toList().also { run.waiters.clear() }
      }
      emit(Arguments.createMap().apply {
        putString("sessionId", run.id)
        putString("type", "stopped")
        putString("reason", run.reason)
      })
      // Promises are resolved outside the lock, after the stopped event has been emitted.
      for (promise in promises) promise.resolve(null)
    }
  }

  /**
   * An unknown or stale id resolves at once; otherwise the promise waits until the reader thread
   * has finished cleanup.
   */
  @ReactMethod fun stop(id: String, promise: Promise) {
    synchronized(lock) {
      val run = capture
      if (run == null || run.id != id) {
        promise.resolve(null)
        return
      }
      run.waiters.add(promise)
      stopCapture(run, "stopped")
    }
  }

  /**
   * Stopping the recorder lets the blocking read return so the loop can see running is false;
   * release is left to the reader thread.
   */
  private fun stopCapture(run: Capture, reason: String) {
    run.reason = reason
    run.running = false
    runCatching { run.recorder.stop() }
  }

  /**
   * A reply may proceed only while the module is open, the app is foreground, the run is not
   * cancelled and it is still the current reply.
   */
  private fun active(run: ReplyRun) =
    !closed && foreground && !run.cancelled && synchronized(replyLock) { reply === run }

  /**
   * Disconnecting aborts blocking network reads on the worker, the promise is rejected unless
   * already settled, and the player is released on the main thread.
   */
  private fun releaseReply(run: ReplyRun) {
    run.cancelled = true
    runCatching { run.connection?.disconnect() }
    run.fail("REPLY_CANCELLED")
    audioMain.post {
      runCatching { run.player?.release() }
      run.player = null
    }
  }

  /**
   * The slot is swapped out under replyLock and released outside it.
   */
  private fun stopReplies() {
    var existing: ReplyRun? = null
    synchronized(replyLock) {
      existing = reply
      reply = null
    }
    existing?.let(::releaseReply)
  }

  /**
   * Reports only for a run still active, clears the slot first so later active checks fail, emits
   * the event, then releases the run.
   */
  private fun replyEvent(run: ReplyRun, type: String) {
    if (!active(run)) return
    synchronized(replyLock) { if (reply === run) reply = null }
    if (!closed && context.hasActiveReactInstance()) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(
          "chitu.replyVoice",
          Arguments.createMap().apply {
            putString("id", run.id)
            putString("type", type)
          },
        )
    }
    releaseReply(run)
  }

  /**
   * The promise resolves when playback begins, or rejects with a REPLY_ code; the end of playback
   * arrives as a "chitu.replyVoice" event.
   */
  @ReactMethod fun speakReply(
    id: String,
    url: String,
    access: String,
    scope: String,
    text: String,
    voice: String,
    promise: Promise,
  ) {
    val target = try {
      URI(url)
    } catch (exception: Exception) {
      promise.reject("REPLY_INVALID", "朗读参数无效")
      return
    }
    if (closed || !foreground || context.currentActivity == null) {
      promise.reject("REPLY_BACKGROUND", "请在赤兔前台朗读")
      return
    }
    // Only an HTTPS URL with a host, no user info, query or fragment, and exactly the synthesis
    // path is accepted; access must be "ctma_" plus 43 characters, scope 1 to 256 characters, text
    // non-blank and at most 12000 characters, voice "female" or "male".
    if (!id.matches(Regex("[a-zA-Z0-9-]{16,80}")) || target.scheme != "https" ||
      target.host.isNullOrBlank() || target.rawUserInfo != null ||
      target.rawQuery != null || target.rawFragment != null ||
      target.path != "/v1/mobile/speech/synthesis" ||
      !Regex("ctma_[A-Za-z0-9_-]{43}").matches(access) || scope.isBlank() ||
      scope.length > 256 || text.isBlank() || text.length > 12000 ||
      voice !in setOf("female", "male")) {
      promise.reject("REPLY_INVALID", "朗读参数无效")
      return
    }
    // Any earlier reply is cancelled before the new run becomes current.
    stopReplies()
    val run = ReplyRun(id, promise)
    synchronized(replyLock) { reply = run }
    try {
      audioWork.execute {
      val directory = File(context.cacheDir, "chitu-reply-audio-v1")
      // The cache key is the SHA-256 of scope, server authority, text and voice as 64 hex
      // characters, so the same request from the same scope and server reuses one file.
      val digest = MessageDigest.getInstance("SHA-256")
        .digest(
          JSONObject()
            .put("scope", scope)
            .put("origin", target.authority)
            .put("text", text)
            .put("voice", voice)
            .toString()
            .toByteArray(Charsets.UTF_8),
        )
        .joinToString("") { byte -> "%02x".format(byte) }
      val output = File(directory, "$digest.wav")
      // The temporary file name includes the run id and is deleted in finally.
      val partial = File(directory, "$digest-${run.id}.tmp")
      try {
        check(active(run))
        check(directory.isDirectory || directory.mkdirs())
        // A cached file is used only if modified within the last 30 days (2,592,000,000 ms) and it
        // passes ReplyWave.validate.
        val cached = output.isFile && output.lastModified() + 30L * 24 * 60 * 60_000 >
          System.currentTimeMillis() && runCatching { ReplyWave.validate(output) }.isSuccess
        if (!cached) {
          val connection = target.toURL().openConnection() as HttpURLConnection
          run.connection = connection
          // Redirects are not followed, so a 3xx response ends as REPLY_UNAVAILABLE.
          connection.instanceFollowRedirects = false
          connection.requestMethod = "POST"
          connection.connectTimeout = 15_000
          connection.readTimeout = 95_000
          connection.doOutput = true
          connection.setRequestProperty("Authorization", "Bearer $access")
          connection.setRequestProperty("Content-Type", "application/json")
          connection.setRequestProperty("Accept", "audio/wav")
          val body = JSONObject().put("text", text).put("voice", voice)
            .toString().toByteArray(Charsets.UTF_8)
          connection.setFixedLengthStreamingMode(body.size)
          connection.outputStream.use { it.write(body) }
          check(active(run))
          val code = connection.responseCode
          if (code != 200) {
            // The specific code is set before throwing, so the catch block's REPLY_UNAVAILABLE
            // finds the promise already settled.
            run.fail(
              when (code) {
                404 -> "REPLY_NOT_FOUND"
                429 -> "REPLY_RATE_LIMITED"
                else -> "REPLY_UNAVAILABLE"
              },
            )
            throw IllegalStateException()
          }
          val content = connection.contentType
          check(content != null && content.startsWith("audio/wav"))
          // 24 MiB of samples plus the 44-byte WAV header.
          check(connection.contentLengthLong <= ReplyWave.MAX_BYTES)
          connection.inputStream.use { stream ->
            FileOutputStream(partial).use { file ->
              val buffer = ByteArray(32 * 1024)
              var total = 0L
              while (true) {
                // Checking on every chunk lets a cancel or a move to background stop the download
                // mid-stream.
                check(active(run))
                val count = stream.read(buffer)
                if (count < 0) break
                total += count
                check(total <= ReplyWave.MAX_BYTES)
                file.write(buffer, 0, count)
              }
            }
          }
          check(active(run))
          // The download is validated before the rename, so output is never a partial file.
          ReplyWave.validate(partial)
          check(partial.renameTo(output))
          connection.disconnect()
          run.connection = null
        }
        check(active(run))
        // Refreshing the timestamp keeps this file newest for both the 30-day check and eviction.
        output.setLastModified(System.currentTimeMillis())
        // Newest files come first; any file past the twelfth, or one that pushes the running total
        // over 32 MiB, is deleted, except the file about to play; with 14 files, indexes 12 and 13
        // go.
        directory.listFiles()
          ?.filter { it.name.matches(Regex("[a-f0-9]{64}\\.wav")) }
          ?.sortedByDescending { it.lastModified() }
          ?.let { entries ->
            var total = 0L
            for ((index, entry) in entries.withIndex()) {
              total += entry.length()
              if (entry != output && (index >= 12 || total > 32L * 1024 * 1024)) entry.delete()
            }
          }
        // The player is created and used on the main thread.
        audioMain.post {
          if (!active(run)) return@post
          runCatching {
            MediaPlayer().also { player ->
              run.player = player
              player.setAudioAttributes(
                AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_MEDIA)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                  .build(),
              )
              // If the run went stale while preparing, the player is released without starting;
              // otherwise a successful start resolves the promise.
              player.setOnPreparedListener { prepared ->
                if (active(run)) runCatching { prepared.start() }
                  .onSuccess { run.ready() }
                  .onFailure { replyEvent(run, "error") }
                else prepared.release()
              }
              player.setOnCompletionListener { replyEvent(run, "ended") }
              // Returning true marks the error handled, so MediaPlayer does not also call the
              // completion listener.
              player.setOnErrorListener { _, _, _ ->
                run.fail("REPLY_PLAYBACK")
                replyEvent(run, "error")
                true
              }
              player.setDataSource(output.absolutePath)
              player.prepareAsync()
            }
          }.onFailure {
            run.fail("REPLY_PLAYBACK")
            replyEvent(run, "error")
          }
        }
      } catch (exception: Exception) {
        if (active(run)) {
          run.fail("REPLY_UNAVAILABLE")
          replyEvent(run, "error")
        }
      } finally {
        // After a successful rename this delete finds no file.
        partial.delete()
        runCatching { run.connection?.disconnect() }
        run.connection = null
      }
      }
    } catch (exception: Exception) {
      run.fail("REPLY_BUSY")
      replyEvent(run, "error")
    }
  }

  /**
   * Only the current reply with a matching id is cancelled; the promise resolves either way.
   */
  @ReactMethod fun stopReply(id: String, promise: Promise) {
    var existing: ReplyRun? = null
    synchronized(replyLock) {
      if (reply?.id == id) {
        existing = reply
        reply = null
      }
    }
    existing?.let(::releaseReply)
    promise.resolve(null)
  }

  override fun onHostResume() {
    foreground = true
  }

  /**
   * Leaving the foreground cancels any reply and stops capture with reason "background".
   */
  override fun onHostPause() {
    foreground = false
    stopReplies()
    synchronized(lock) { capture?.let { stopCapture(it, "background") } }
  }

  override fun onHostDestroy() = onHostPause()

  /**
   * closed is set first so events, active checks and the read loop stop before the worker is
   * interrupted.
   */
  override fun invalidate() {
    closed = true
    onHostPause()
    audioWork.shutdownNow()
    context.removeLifecycleEventListener(this)
    super.invalidate()
  }
}

/*
 * Exposes Android-side storage, file and network operations to React Native JavaScript. Each
 * method validates its arguments and runs on a CompanionWorkQueues executor through work, which
 * turns any failure into a fixed rejection with no detail. The companion state and the session
 * history are sealed with AES-GCM under a single Android Keystore key, and storeLock guards both.
 * HTTPS requests are registered in connections by id, so cancel and invalidate can flag them and
 * disconnect them.
 */
package wang.chitu.mobile.lab

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

// 这是 Android 侧本机能力的安全边界。JavaScript 只能说“要做什么”，
// 不能直接把敏感参数拼进查询串。
class ChiTuCompanionModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  // 清存储、读取和写入都会寻址同一份文件；进程内锁保证 AtomicFile 看到一致结果。
  companion object { private val storeLock = Any() }
  /**
   * Only invalidate sets this, and nothing clears it. Work re-reads it around each step, so an
   * operation racing teardown rejects instead of resolving.
   */
  @Volatile private var retired = false
  // 文件、存储与网络工作各用独立执行器。
  private val queues = CompanionWorkQueues()
  /**
   * Maps a request id to its live state. The map holds at most about five entries, and clear
   * refuses to run while any entry remains.
   */
  private val connections = ConcurrentHashMap<String, RequestState>()
  /**
   * Sealed layout: version byte 1, a 12-byte GCM IV, then the ciphertext with its 16-byte tag.
   */
  private val storage = AtomicFile(File(context.noBackupFilesDir, "chitu-companion-v1.sealed"))
  // 会话历史单独加密，并放在不参与备份的目录。
  private val history = AtomicFile(File(context.noBackupFilesDir, "chitu-session-history-v1.sealed"))
  // This key never leaves Android Keystore; files copied out of app-private
  // storage cannot be decrypted.
  private val alias = "chitu-companion-v1"
  /**
   * Both values are bound into each GCM tag and they differ, so a companion blob never decrypts as
   * history, and a history blob never decrypts as companion state.
   */
  private val aad = (context.packageName + "/chitu-companion/v1").toByteArray(Charsets.UTF_8)
  private val historyAad = (context.packageName + "/chitu-session-history/v1").toByteArray(Charsets.UTF_8)
  override fun getName() = "ChiTuCompanion"

  @ReactMethod fun beginArtifact(key: String, name: String, mime: String, size: Double, promise: Promise) = work(promise, queues.files) {
    // JavaScript numbers arrive as Double. 3.0 passes, but 3.5 fails because toLong gives 3 and
    // 3.0 != 3.5. NaN and the infinities fail isFinite.
    require(size.isFinite() && size == size.toLong().toDouble())
    ArtifactFiles.begin(context, key, name, mime, size.toLong())
  }
  @ReactMethod fun appendArtifact(key: String, offset: Double, data: String, promise: Promise) = work(promise, queues.files) {
    require(offset.isFinite() && offset == offset.toLong().toDouble())
    ArtifactFiles.append(context, key, offset.toLong(), data)
    null
  }
  @ReactMethod fun finishArtifact(key: String, promise: Promise) = work(promise, queues.files) { ArtifactFiles.finish(context, key); null }
  @ReactMethod fun discardArtifact(key: String, promise: Promise) = work(promise, queues.files) { ArtifactFiles.discard(context, key); null }
  @ReactMethod fun artifactAction(key: String, action: String, promise: Promise) = work(promise, queues.files) { ArtifactFiles.action(context, key, action) }

  @ReactMethod fun saveCameraPhoto(uri: String, promise: Promise) = work(promise, queues.files) { ArtifactFiles.saveCameraPhoto(context, uri) }
  @ReactMethod fun loadAppearance(promise: Promise) = work(promise, queues.files) {
    // Resolves null when nothing has been saved yet.
    context.getSharedPreferences("chitu-appearance-v1", Context.MODE_PRIVATE).getString("appearance", null)
  }
  @ReactMethod fun saveAppearance(value: String, promise: Promise) = work(promise, queues.files) {
    require(value.length <= 512)
    val data = JSONObject(value)
    require(data.optString("appearance") in listOf("system", "light", "dark"))
    require(data.optString("accent") in listOf("mist", "daiqing", "dusk", "turquoise", "amber", "graphite"))
    // get throws when the key is missing, and the is-check rejects a string such as "true".
    require(data.get("transparency") is Boolean)
    // Only the three checked fields are copied, so any extra keys in the input are dropped.
    val next = JSONObject()
      .put("appearance", data.getString("appearance"))
      .put("accent", data.getString("accent"))
      .put("transparency", data.getBoolean("transparency"))
    // commit returns false when the write fails, and check turns that into a rejection.
    check(context.getSharedPreferences("chitu-appearance-v1", Context.MODE_PRIVATE)
      .edit()
      .putString("appearance", next.toString())
      .commit())
    null
  }

  /**
   * Settles promise once. It rejects with COMPANION_CLOSED if already retired, or COMPANION_BUSY
   * if execute throws. Otherwise it resolves with the result of run, or rejects with
   * COMPANION_OPERATION_FAILED on any exception. finished runs on every path, which is how request
   * frees its slot.
   */
  private fun work(
    promise: Promise,
    executor: ThreadPoolExecutor = queues.storage,
    finished: () -> Unit = {},
    run: () -> Any?,
  ) {
    if (retired) { finished(); promise.reject("COMPANION_CLOSED", "连接已退出"); return }
    try {
      executor.execute {
        // retired is checked after run as well, so work that finishes during invalidate is
        // reported as failed.
        try { check(!retired); val value = run(); check(!retired); promise.resolve(value) }
        // 不把原始异常交给 JS。
        catch (_: Exception) { promise.reject("COMPANION_OPERATION_FAILED", "本机操作未完成，请检查连接或重新授权；未重试业务操作") }
        finally { finished() }
      }
    } catch (_: Exception) { finished(); promise.reject("COMPANION_BUSY", "上一项操作仍在进行") }
  }

  /**
   * Creates the 256-bit GCM key only when create is true; otherwise a missing key fails check.
   * Because randomized encryption is required, the cipher picks the IV, and callers read cipher.iv
   * afterwards.
   */
  private fun key(create: Boolean): SecretKey {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (ks.containsAlias(alias)) return ks.getKey(alias, null) as SecretKey
    check(create)
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
      .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true).build())
    return generator.generateKey()
  }

  @ReactMethod fun load(promise: Promise) = work(promise) {
    synchronized(storeLock) {
      check(!retired)
      val base = storage.baseFile
      // AtomicFile 的 .bak 备份仍需参与读取。
      if (base.exists() || File(base.path + ".bak").exists()) {
        val data = storage.openRead().use { bounded(it, 192 * 1024) }
        // 29 is the smallest sealed size: 1 version byte, a 12-byte IV and a 16-byte tag. A 2-byte
        // plaintext seals to 31 bytes.
        check(data.size >= 29 && data.size < 192 * 1024 + 1 && data[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal throws on the wrong key, mismatched aad or any altered byte.
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, data.copyOfRange(1, 13)))
        cipher.updateAAD(aad)
        val bytes = cipher.doFinal(data.copyOfRange(13, data.size))
        // The decrypted buffer is zeroed once it has been copied into the String.
        try { check(bytes.size <= 128 * 1024); String(bytes, Charsets.UTF_8) } finally { bytes.fill(0) }
      } else {
        // 出现密钥却没有密文时应失败关闭，而不是假装初始化成功。
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        check(!ks.containsAlias(alias))
        // Only a fresh state, with neither file nor key, resolves null.
        null
      }
    }
  }

  @ReactMethod fun save(value: String, promise: Promise) = work(promise) {
    synchronized(storeLock) {
      check(!retired)
      val plain = value.toByteArray(Charsets.UTF_8)
      // The UTF-8 byte count is measured, so multibyte text reaches the 131072 cap sooner.
      check(plain.size in 2..(128 * 1024))
      try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // This is the only call that may create the Keystore key.
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        cipher.updateAAD(aad)
        val encrypted = byteArrayOf(1) + cipher.iv + cipher.doFinal(plain)
        val output = storage.startWrite()
        // On any error, including retirement mid-write, failWrite drops the new file and the
        // previous content stays.
        try { output.write(encrypted); check(!retired); storage.finishWrite(output) }
        catch (error: Exception) { storage.failWrite(output); throw error }
      } finally {
        plain.fill(0)
      }
    }
    null
  }

  // 这是忘记设备的本地门闸。
  @ReactMethod fun clear(promise: Promise) = work(promise) {
    // Refused while any request is registered. Once the key is deleted, old copies of either file
    // can't be decrypted, and load resolves null.
    synchronized(storeLock) { check(!retired && connections.isEmpty()); storage.delete(); history.delete(); KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias) }
    null
  }

  @ReactMethod fun loadHistory(promise: Promise) = work(promise) {
    synchronized(storeLock) {
      check(!retired)
      val base = history.baseFile
      // With neither the file nor its backup present, the history is empty and the key is never
      // touched.
      if (!base.exists() && !File(base.path + ".bak").exists()) return@work null
      val sealed = history.openRead().use { bounded(it, 1024 * 1024 + 128) }
      // 1048705 is 1024 * 1024 + 129, one more than the bounded limit.
      check(sealed.size >= 29 && sealed.size < 1048705 && sealed[0] == 1.toByte())
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, sealed.copyOfRange(1, 13)))
      cipher.updateAAD(historyAad)
      val plain = cipher.doFinal(sealed.copyOfRange(13, sealed.size))
      try { check(plain.size <= 1024 * 1024); String(plain, Charsets.UTF_8) } finally { plain.fill(0) }
    }
  }

  @ReactMethod fun saveHistory(value: String, promise: Promise) = work(promise) {
    synchronized(storeLock) {
      check(!retired)
      val plain = value.toByteArray(Charsets.UTF_8)
      check(plain.size in 2..(1024 * 1024))
      try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Uses key(false), so saving history fails until save has created the key.
        cipher.init(Cipher.ENCRYPT_MODE, key(false))
        cipher.updateAAD(historyAad)
        val sealed = byteArrayOf(1) + cipher.iv + cipher.doFinal(plain)
        val output = history.startWrite()
        try { output.write(sealed); check(!retired); history.finishWrite(output) }
        catch (error: Exception) { history.failWrite(output); throw error }
      } finally { plain.fill(0) }
    }
    null
  }

  /**
   * The key and the companion file are kept.
   */
  @ReactMethod fun clearHistory(promise: Promise) = work(promise) { synchronized(storeLock) { check(!retired); history.delete() }; null }

  // 请求路径由 JavaScript 传入，因此允许什么路径、允许什么 token 形状都不由 JS 决定。
  @ReactMethod fun request(id: String, url: String, method: String, token: String?, body: String?, promise: Promise) {
    // 请求编号用于登记连接槽，以便取消。
    val state = RequestState()
    val shaped = id.matches(Regex("[a-f0-9-]{36}"))
    // The slot is reserved before work is queued, so cancel can find it at once. putIfAbsent
    // rejects a live id that is reused.
    if (!shaped || connections.size >= 5 || connections.putIfAbsent(id, state) != null) {
      // Rejected without calling work, so the existing slot keeps its owner.
      promise.reject("COMPANION_BUSY", "连接操作已满")
      return
    }
    // remove(id, state) deletes only this request's own entry.
    work(promise, queues.network, finished = { connections.remove(id, state) }) {
      check(!state.cancelled)
      check(id.matches(Regex("[a-f0-9-]{36}")) && method in listOf("GET", "POST", "DELETE"))
      val parsed = URI(url)
      // Only https URLs pass, with no credentials, query or fragment. The path must then match one
      // of a fixed set of endpoints.
      check(parsed.userInfo == null && parsed.rawQuery == null && parsed.rawFragment == null && parsed.scheme == "https")
      check(parsed.rawPath.matches(Regex("/v1/mobile/(pairing-invitations/claim|pairing-invitations/[a-f0-9-]{36}/complete|companion/(refresh|logout)|speech/ticket|connection-tickets|pairings(?:/[a-f0-9-]{36})?)")))
      check(token == null || token.matches(Regex("ctma_[A-Za-z0-9_-]{43}")))
      val payload = body?.toByteArray(Charsets.UTF_8)
      check(payload == null || payload.size <= 8192)
      val connection = URL(url).openConnection() as HttpURLConnection
      // Published before connecting, so another thread can disconnect it.
      state.connection = connection
      try {
        check(!retired && !state.cancelled)
        // A 3xx isn't followed. It must still pass the JSON checks, and its status is returned.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (payload != null) {
          connection.doOutput = true
          connection.setFixedLengthStreamingMode(payload.size)
          connection.setRequestProperty("Content-Type", "application/json")
          connection.outputStream.use {
            // disconnect 是取消和进程归零的中断边界；写前复查不能替代它，但能避免已取消后发出正文。
            check(!retired && !state.cancelled)
            it.write(payload)
          }
        }
        // responseCode performs the exchange. A disconnect from cancel makes this step or the body
        // read throw.
        val status = connection.responseCode
        val contentType = connection.contentType
        // Error statuses must be JSON too.
        check(contentType != null && contentType.matches(Regex("application/json(?:\\s*;\\s*charset=utf-8)?", RegexOption.IGNORE_CASE)))
        check(connection.getHeaderField("Content-Encoding") == null && connection.getHeaderField("Set-Cookie") == null)
        // contentLengthLong is -1 when the length is unknown, which passes. bounded then enforces
        // the same cap while reading.
        val advertised = connection.contentLengthLong
        check(advertised <= 32768L)
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // errorStream can be null, which yields an empty body.
        val responseBody = stream?.use { bounded(it, 32768) } ?: ByteArray(0)
        check(!retired && !state.cancelled)
        Arguments.createMap().apply {
          putInt("status", status)
          putString("body", String(responseBody, Charsets.UTF_8))
        }
      } finally { connection.disconnect() }
    }
  }

  /**
   * An unknown id does nothing. The flag stops a request before it connects, and disconnect
   * interrupts one already connected.
   */
  @ReactMethod fun cancel(id: String) {
    val state = connections[id]
    state?.cancelled = true
    state?.connection?.disconnect()
  }

  /**
   * Fails once the total would exceed max. With max 32768 and 4096-byte reads, eight full reads
   * reach exactly 32768, and one more byte fails.
   */
  private fun bounded(input: InputStream, max: Int): ByteArray {
    val out = ByteArrayOutputStream(); val buffer = ByteArray(4096)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) return out.toByteArray()
      check(out.size() + read <= max)
      out.write(buffer, 0, read)
    }
  }

  // When the bridge tears this instance down, stop accepting new work and
  // cancel in-flight requests before shutting the executors down.
  override fun invalidate() {
    // Set first, so work already running fails its next check.
    retired = true
    connections.values.forEach {
      it.cancelled = true
      it.connection?.disconnect()
    }
    queues.shutdown()
    super.invalidate()
  }

  /**
   * Written by the network thread and read by cancel and invalidate on other threads, hence both
   * fields are volatile.
   */
  private class RequestState {
    @Volatile var cancelled = false
    @Volatile var connection: HttpURLConnection? = null
  }

}

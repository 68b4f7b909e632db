// Stand-in for the product's server (`/v1/mobile/...` over HTTPS), which cannot be had here. It
// serves HTTPS on 127.0.0.1 with the self-signed certificate in server.p12 (trusted by the start and
// the tests through trust()) and computes every answer from the request it got: JSON naming the
// method, the path, whether a bearer token came, and the body; for speech synthesis a WAV (PCM16
// mono 24 kHz, one 44-byte header) whose length follows the text. Started by the start and the
// tests, never by the app's code.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.sin
import org.json.JSONObject
import org.json.JSONTokener

class ProductServer private constructor(private val server: HttpsServer) {
  /** Each request as "METHOD path". */
  val requests = CopyOnWriteArrayList<String>()
  val port: Int get() = server.address.port

  fun url(path: String) = "https://127.0.0.1:$port$path"

  fun stop() = server.stop(0)

  private fun answer(exchange: HttpExchange) {
    val method = exchange.requestMethod
    val path = exchange.requestURI.rawPath
    requests.add("$method $path")
    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    val bearer = exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") == true
    if (method == "POST" && path == "/v1/mobile/speech/synthesis") {
      return send(exchange, 200, "audio/wav", wave(JSONObject(body).getString("text")))
    }
    val status = if (path.startsWith("/v1/mobile/")) 200 else 404
    val parsed = if (body.isEmpty()) JSONObject.NULL else runCatching { JSONTokener(body).nextValue() }.getOrDefault(body)
    val json = JSONObject().put("method", method).put("path", path).put("bearer", bearer).put("body", parsed)
    send(exchange, status, "application/json; charset=utf-8", json.toString().toByteArray())
  }

  companion object {
    private const val RATE = 24_000

    val sslContext: SSLContext by lazy {
      val store = KeyStore.getInstance("PKCS12").apply { File("stubs/standin/server.p12").inputStream().use { load(it, "standin".toCharArray()) } }
      val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "standin".toCharArray()) }
      val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
      SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    /** Makes HTTPS connections trust the stand-in's certificate. */
    fun trust() = HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)

    /** Serves on an ephemeral port of 127.0.0.1; [handler] may answer a request first. */
    fun start(handler: ((HttpExchange) -> Boolean)? = null): ProductServer {
      val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
      https.httpsConfigurator = HttpsConfigurator(sslContext)
      return ProductServer(https).also { stand ->
        https.createContext("/") { exchange ->
          exchange.use { if (handler?.invoke(it) != true) stand.answer(it) }
        }
        https.start()
      }
    }

    fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
      exchange.responseHeaders.add("Content-Type", type)
      exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
      exchange.responseBody.use { it.write(bytes) }
    }

    /** A tone of 0.1 s for each character of [text], as a canonical 44-byte-header WAV. */
    fun wave(text: String): ByteArray {
      val samples = text.length * RATE / 10
      val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
      buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
      for (i in 0 until samples) buffer.putShort((8000 * sin(2 * Math.PI * 440 * i / RATE)).toInt().toShort())
      return buffer.array()
    }
  }
}

/*
 * Drives the ChiTuCompanion native module through JsBridge, whose call returns "resolved <json>"
 * or "rejected <code> <message>". Artifacts are uploaded by begin, base64 append chunks and
 * finish, then acted on: saved to Downloads, added to the gallery, opened, shared or previewed.
 * Other cases cover camera photo import into MediaStore, appearance round trips, and state and
 * history sealed under a keystore alias. HTTP requests go to a local ProductServer, which each
 * instance starts and each test stops.
 */
package wang.chitu.mobile.lab

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.security.KeyStore
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ProductServer

@RunWith(RobolectricTestRunner::class)
class ChiTuCompanionModuleTest {
  private val bridge = JsBridge.launch()
  private val app = bridge.activity.get().application
  private val server = ProductServer.start()
  /**
   * The single generic rejection that many different refusals below share.
   */
  private val failed = "rejected COMPANION_OPERATION_FAILED 本机操作未完成，请检查连接或重新授权；未重试业务操作"
  /**
   * 5 + 43 = 48 characters; the shorter "ctma_short" token is refused later.
   */
  private val token = "ctma_" + "A".repeat(43)
  private fun companion(method: String, vararg args: Any?) = bridge.call("ChiTuCompanion", method, *args)

  @After fun stopServer() = server.stop()

  private fun upload(key: String, name: String, mime: String, bytes: ByteArray) {
    assertEquals("resolved false", companion("beginArtifact", key, name, mime, bytes.size.toDouble()))
    // Offsets are running totals. For 30,000 bytes, chunks start at 0 and 24,576, and the second
    // is 5,424 bytes. Offsets and the size are passed as Double.
    bytes.toList().chunked(24 * 1024).fold(0) { offset, chunk ->
      assertEquals("resolved null", companion("appendArtifact", key, offset.toDouble(), Base64.getEncoder().encodeToString(chunk.toByteArray())))
      offset + chunk.size
    }
    assertEquals("resolved null", companion("finishArtifact", key))
  }

  /**
   * Reads every row into a column-name to string map, using getString for all columns.
   */
  private fun rows(collection: Uri) = app.contentResolver.query(collection, null, null, null, null)!!.use { cursor ->
    generateSequence { if (cursor.moveToNext()) (0 until cursor.columnCount).associate { cursor.getColumnName(it) to cursor.getString(it) } else null }.toList()
  }

  @Test fun anUploadIsSavedAndPublishedToTheGalleryThroughMediaStore() {
    val text = ByteArray(30_000) { (it % 26 + 'a'.code).toByte() }
    upload("a1".repeat(32), "notes.txt", "text/plain", text)
    assertEquals("resolved \"已保存到下载/ChiTu\"", companion("artifactAction", "a1".repeat(32), "save"))
    val saved = rows(MediaStore.Downloads.EXTERNAL_CONTENT_URI).single()
    // IS_PENDING "0" shows the row was published after its bytes were written.
    assertEquals("0", saved[MediaStore.MediaColumns.IS_PENDING])
    assertEquals("notes.txt", saved[MediaStore.MediaColumns.DISPLAY_NAME])
    assertEquals("Download/ChiTu", saved[MediaStore.MediaColumns.RELATIVE_PATH])
    val uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved["_id"])
    assertTrue(text.contentEquals(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))
    // A text/plain artifact cannot go to the gallery; the image/png upload below can, and lands
    // under Pictures/ChiTu.
    assertEquals(failed, companion("artifactAction", "a1".repeat(32), "gallery"))

    upload("b2".repeat(32), "dot.png", "image/png", byteArrayOf(-119, 80, 78, 71))
    assertEquals("resolved \"已保存到相册\"", companion("artifactAction", "b2".repeat(32), "gallery"))
    assertEquals("Pictures/ChiTu", rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).single()[MediaStore.MediaColumns.RELATIVE_PATH])
  }

  @Test fun openShareAndPreviewStartTheirActivities() {
    val key = "c3".repeat(32)
    upload(key, "report.pdf", "application/pdf", "%PDF".toByteArray())
    // open starts a chooser wrapping ACTION_VIEW on a content URI of the artifacts authority with
    // read permission granted. Querying that URI gives back the uploaded name.
    assertEquals("resolved \"已打开应用选择\"", companion("artifactAction", key, "open"))
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("wang.chitu.mobile.lab.artifacts", view.data!!.authority)
    assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val name = app.contentResolver.query(view.data!!, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
    assertEquals("report.pdf", name)

    assertEquals("resolved \"已打开分享面板\"", companion("artifactAction", key, "share"))
    val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    // share sends the same URI that open used, as EXTRA_STREAM.
    assertEquals(view.data, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

    assertEquals("resolved \"已打开预览\"", companion("artifactAction", key, "preview"))
    val preview = shadowOf(app).nextStartedActivity
    assertEquals(ArtifactPreviewActivity::class.java.name, preview.component!!.className)
    assertEquals(key, preview.getStringExtra("key"))
    // A key with no upload gives the generic failure.
    assertEquals("rejected COMPANION_OPERATION_FAILED 本机操作未完成，请检查连接或重新授权；未重试业务操作", companion("artifactAction", "d4".repeat(32), "open"))
  }

  @Test fun saveCameraPhotoTakesOnlyANonEmptyJpegFromTheCameraFolder() {
    // Only a non-empty .jpg inside a folder named Camera is accepted. The same bytes outside that
    // folder, a .png in it, and an empty .jpg are all refused.
    val camera = File(app.cacheDir, "Camera").apply { mkdirs() }
    val photo = File(camera, "shot.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32)) }
    val saved = companion("saveCameraPhoto", Uri.fromFile(photo).toString())
    assertTrue(saved, saved.startsWith("resolved \"content://media/external/images/media/"))
    assertEquals("0", rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).single()[MediaStore.MediaColumns.IS_PENDING])
    val elsewhere = File(app.cacheDir, "shot.jpg").apply { writeBytes(photo.readBytes()) }
    val png = File(camera, "shot.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
    val empty = File(camera, "empty.jpg").apply { writeBytes(ByteArray(0)) }
    for (file in listOf(elsewhere, png, empty)) assertEquals(failed, companion("saveCameraPhoto", Uri.fromFile(file).toString()))
  }

  @Test fun appearanceRoundTripsOnlyWhenValid() {
    assertEquals("resolved null", companion("loadAppearance"))
    // The unknown "extra" field is accepted on save but absent when the settings are loaded back.
    assertEquals("resolved null", companion("saveAppearance", """{"appearance":"light","accent":"dusk","transparency":false,"extra":1}"""))
    assertEquals("resolved \"{\\\"appearance\\\":\\\"light\\\",\\\"accent\\\":\\\"dusk\\\",\\\"transparency\\\":false}\"", companion("loadAppearance"))
    // Refused: transparency as a string, an unknown accent, missing transparency, non-JSON, and
    // otherwise valid settings padded with a 512-character field.
    for (bad in listOf("""{"appearance":"light","accent":"dusk","transparency":"true"}""", """{"appearance":"light","accent":"pink","transparency":true}""",
        """{"appearance":"light","accent":"dusk"}""", "not json", """{"appearance":"light","accent":"dusk","transparency":true,"pad":"${"x".repeat(512)}"}""")) {
      assertEquals(bad, failed, companion("saveAppearance", bad))
    }
  }

  @Test fun stateAndHistoryAreSealedUnderTheKeystoreKey() {
    assertEquals("resolved null", companion("load"))
    // History uses the key that only save creates.
    assertEquals(failed, companion("saveHistory", "[1]"))
    assertEquals("resolved null", companion("save", """{"s":1}"""))
    assertEquals("resolved \"{\\\"s\\\":1}\"", companion("load"))
    assertEquals("resolved null", companion("saveHistory", "[1]"))
    assertEquals("resolved \"[1]\"", companion("loadHistory"))
    assertEquals("resolved null", companion("clearHistory"))
    assertEquals("resolved null", companion("loadHistory"))
    assertEquals("resolved \"{\\\"s\\\":1}\"", companion("load"))
    // clear drops the state and also deletes the keystore alias, as the check below shows.
    assertEquals("resolved null", companion("clear"))
    assertEquals("resolved null", companion("load"))
    assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("chitu-companion-v1"))
  }

  @Test fun aSealedFileWithOneAlteredByteOrTheOtherFilesBlobFailsToLoad() {
    companion("save", """{"s":1}""")
    companion("saveHistory", "[1]")
    val state = File(app.noBackupFilesDir, "chitu-companion-v1.sealed")
    val history = File(app.noBackupFilesDir, "chitu-session-history-v1.sealed")
    val original = state.readBytes()
    // Flipping one bit at byte 20 fails authentication. Copying the valid history blob into the
    // state file also fails, so a blob only loads from its own file. Restoring the original bytes
    // loads again.
    state.writeBytes(original.copyOf().also { it[20] = (it[20].toInt() xor 1).toByte() })
    assertEquals(failed, companion("load"))
    state.writeBytes(history.readBytes())
    assertEquals(failed, companion("load"))
    state.writeBytes(original)
    assertEquals("resolved \"{\\\"s\\\":1}\"", companion("load"))
  }

  @Test fun requestResolvesWithTheServersAnswerAndCancelMakesOneInFlightReject() {
    val id = "0b0c0d0e-0000-4000-8000-000000000001"
    // The default server answer echoes the path, whether a bearer was sent, and the body. The
    // module returns JSON with status and the body as a string.
    val answer = JSONObject(companion("request", id, server.url("/v1/mobile/companion/refresh"), "POST", token, """{"a":1}""").removePrefix("resolved "))
    assertEquals(200, answer.getInt("status"))
    val body = JSONObject(answer.getString("body"))
    assertEquals("/v1/mobile/companion/refresh", body.getString("path"))
    assertTrue(body.getBoolean("bearer"))
    assertEquals(1, body.getJSONObject("body").getInt("a"))

    // This server sleeps 3 s before answering, so the request is still registered when cancel
    // arrives.
    val slow = ProductServer.start { Thread.sleep(3_000); false }
    try {
      val call = bridge.invoke("ChiTuCompanion", "request", listOf(id, slow.url("/v1/mobile/speech/ticket"), "GET", null, null))
      bridge.pump(500)
      // clear is refused while a request is registered.
      assertEquals(failed, companion("clear"))
      // cancel goes straight to the host, so it runs while the request call is still pending. The
      // request rejects within 2 s, before the server would answer.
      bridge.host.callFunction("ChiTuCompanion", "cancel", listOf(id), null)
      bridge.pump(2_000) { call.outcome != null }
      assertEquals(failed, call.outcome)
    } finally {
      slow.stop()
    }
  }

  @Test fun requestRefusesBadAddressesTokensAndAnswers() {
    val id = "0b0c0d0e-0000-4000-8000-000000000002"
    val path = "/v1/mobile/connection-tickets"
    // Refused in turn: plain http, a query string, a fragment, a path outside the allowed set, and
    // a token that is too short.
    for ((url, bearer) in listOf(server.url(path).replace("https", "http") to null, server.url("$path?x=1") to null, server.url("$path#f") to null,
        server.url("/v1/mobile/other") to null, server.url(path) to "ctma_short")) {
      assertEquals(url, failed, companion("request", id, url, "GET", bearer, null))
    }
    // A request id that is not in UUID form rejects with COMPANION_BUSY, not the generic failure.
    assertEquals("rejected COMPANION_BUSY 连接操作已满", companion("request", "not-an-id", server.url(path), "GET", null, null))
    // The allowed path gets a text/plain "ok", and pairings gets JSON over 33,000 characters. Both
    // answers are refused.
    val odd = ProductServer.start { exchange ->
      val big = exchange.requestURI.path.endsWith("pairings")
      ProductServer.send(exchange, 200, if (big) "application/json" else "text/plain", if (big) "[\"${"x".repeat(33_000)}\"]".toByteArray() else "ok".toByteArray())
      true
    }
    try {
      assertEquals(failed, companion("request", id, odd.url(path), "GET", null, null))
      assertEquals(failed, companion("request", id, odd.url("/v1/mobile/pairings"), "GET", null, null))
    } finally {
      odd.stop()
    }
  }
}

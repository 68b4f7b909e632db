// Stand-in for Android's MediaStore provider (authority "media"), since Robolectric's content
// resolver keeps no MediaStore rows or bytes. Each inserted row keeps its values and a file for its
// bytes; update merges values, delete drops both, query lists a collection. Installed by the start
// and the tests, never by the app's code.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreProvider : ContentProvider() {
  private class Row(val collection: Uri, val values: ContentValues)

  private val rows = ConcurrentHashMap<Long, Row>()
  private val ids = AtomicLong()
  private val folder get() = File(context!!.cacheDir, "media-store-standin").apply { mkdirs() }

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val id = ids.incrementAndGet()
    rows[id] = Row(uri, ContentValues(values ?: ContentValues()))
    return ContentUris.withAppendedId(uri, id)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
    val row = rows[ContentUris.parseId(uri)] ?: return 0
    values?.let(row.values::putAll)
    return 1
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    val id = ContentUris.parseId(uri)
    File(folder, id.toString()).delete()
    return if (rows.remove(id) != null) 1 else 0
  }

  /** The rows of a collection, or the one row of an item URI, with every column they were given and _id. */
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
    val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
    val picked = rows.entries.filter { (key, row) -> if (id >= 0) key == id else row.collection == uri }.sortedBy { it.key }
    val columns = (projection?.toList() ?: (listOf("_id") + picked.flatMap { it.value.values.keySet() }.distinct()))
    return MatrixCursor(columns.toTypedArray()).apply {
      picked.forEach { (key, row) -> addRow(columns.map { if (it == "_id") key else row.values.get(it) }) }
    }
  }

  override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.values?.getAsString("mime_type")

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val id = ContentUris.parseId(uri)
    check(rows.containsKey(id)) { "no row $uri" }
    return ParcelFileDescriptor.open(File(folder, id.toString()), ParcelFileDescriptor.parseMode(mode))
  }

  companion object {
    fun info() = ProviderInfo().apply { authority = "media" }
  }
}

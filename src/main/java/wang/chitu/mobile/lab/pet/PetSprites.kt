package wang.chitu.mobile.lab.pet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import java.io.InputStream
import java.util.concurrent.Executor
import kotlin.math.roundToInt

/**
 * Loads a pet pack from the bundled assets, decodes its sheets (off-thread on request)
 * and caches them in a bounded [LruCache].
 *
 * Sheets are decoded at a per-cell factor that fits the animation into [SHEET_BYTES];
 * rows are resampled via [BitmapRegionDecoder] when the factor is below the pack's scale.
 * The idle sheet can be kept resident outside the cache.
 */
class PetSprites(
    private val context: Context,
    private val assetPath: (String) -> String,
) {
    /** A loaded pack: its frame model plus on-demand, cached sheet decoding. */
    class Loaded(
        val pack: PetPack,
        val window: PetBox,
        val screenScale: Float,
        private val source: (String) -> InputStream?,
        private val worker: Executor,
    ) {
        /** Frame model built once for this pack, window and scale. */
        val frames: PetFrames = PetFrames.of(pack, window, screenScale)

        private val main = Handler(Looper.getMainLooper())

        @Volatile private var released = false
        private val cache = object : LruCache<String, PetSheet>(CACHE_BYTES) {
            override fun sizeOf(key: String, value: PetSheet): Int = value.bitmap.byteCount
        }
        private val pending = HashMap<String, MutableList<() -> Unit>>()

        /** Currently resident sheet when it matches, otherwise cache lookup. */
        fun sheet(anim: PetAnimation): PetSheet? {
            val resident = residentSheet
            if (resident != null && resident.first == anim.sheet) {
                return resident.second
            }
            return cache[anim.sheet]
        }

        /** Decode anim's sheet off the main thread (coalesced per sheet); onReady on main. */
        fun request(anim: PetAnimation, onReady: () -> Unit) {
            if (released) return
            // When the sheet is already resident or cached, onReady is never called; callers
            // should check sheet() first.
            if (sheet(anim) != null) return
            val waiters = pending[anim.sheet]
            // A decode for this sheet is already in flight, so the callback joins its waiters
            // instead of starting a second decode.
            if (waiters != null) {
                waiters += onReady
                return
            }
            pending[anim.sheet] = mutableListOf(onReady)
            worker.execute {
                val decoded = decode(anim)
                main.post {
                    // release() has already evicted the cache, so a late result is recycled rather
                    // than cached.
                    if (released) {
                        decoded?.bitmap?.recycle()
                        return@post
                    }
                    // On a failed decode the waiters are dropped without a callback; the entry is
                    // removed, so a later request retries.
                    val waiting = pending.remove(anim.sheet) ?: emptyList()
                    if (decoded != null) {
                        cache.put(anim.sheet, decoded)
                        for (callback in waiting) callback()
                    }
                }
            }
        }

        @Volatile private var residentSheet: Pair<String, PetSheet>? = null

        /** Decodes the idle sheet on the calling thread and keeps it resident outside the cache. */
        fun warmResident() {
            if (released) return
            val idle = pack.primary("idle", 0)
            val decoded = decode(idle) ?: return
            // This shares the monitor with @Synchronized release(), so the sheet is either
            // installed before release clears it or recycled here.
            synchronized(this) {
                if (released) {
                    decoded.bitmap.recycle()
                } else {
                    residentSheet = idle.sheet to decoded
                }
            }
        }

        @Synchronized
        fun release() {
            released = true
            residentSheet = null
            pending.clear()
            // The resident idle sheet is only dropped here, not recycled.
            cache.evictAll()
        }

        /** Per-cell decode factor for [anim] under the sheet byte budget. */
        fun perLogical(anim: PetAnimation): Int =
            perLogicalFor(pack.scale, screenScale, anim, SHEET_BYTES)

        /**
         * Any Throwable, out-of-memory included, is logged and reported as a missing sheet.
         */
        private fun decode(anim: PetAnimation): PetSheet? = try {
            val factor = perLogical(anim)
            // At full pack scale the sheet decodes as-is; any lower factor is resampled row by
            // row.
            val bitmap = if (factor == pack.scale) {
                source(anim.sheet)?.use { BitmapFactory.decodeStream(it, null, options()) }
            } else {
                source(anim.sheet)?.use { stream -> decodeScaled(stream, anim, factor) }
            }
            bitmap?.let { PetSheet(it, factor) }
        } catch (t: Throwable) {
            Log.w(TAG, "sheet ${anim.sheet} failed", t)
            null
        }

        /** Walk the sheet in frameH-tall rows, resample each to the animation factor. */
        private fun decodeScaled(
            stream: InputStream,
            anim: PetAnimation,
            per: Int,
        ): Bitmap? {
            val region = BitmapRegionDecoder.newInstance(stream, false) ?: return null
            try {
                // Clamped to the rows the image actually holds, and at least one.
                val rows = (region.height / anim.frameH).coerceAtMost(anim.rows).coerceAtLeast(1)
                val outCell = (anim.box.w * per).toInt()
                val outRow = (anim.box.h * per).toInt()
                val outW = outCell * anim.cells.coerceAtMost(anim.cols)
                val out = Bitmap.createBitmap(
                    outW,
                    outRow * rows,
                    Bitmap.Config.ARGB_8888,
                )
                val paint = Paint(Paint.FILTER_BITMAP_FLAG)
                val opts = options()
                val canvas = Canvas(out)
                for (row in 0 until rows) {
                    // Only the used columns are cut, limited to the real sheet width.
                    val cutW = (anim.frameW * minOf(anim.cols, anim.cells)).coerceAtMost(region.width)
                    val strip = region.decodeRegion(
                        Rect(0, row * anim.frameH, cutW, (row + 1) * anim.frameH),
                        opts,
                    ) ?: continue
                    canvas.drawBitmap(
                        strip, null,
                        Rect(0, row * outRow, outW, (row + 1) * outRow), paint,
                    )
                    strip.recycle()
                }
                return out
            } finally {
                region.recycle()
            }
        }
    }

    /**
     * Loads the pet [id], or null when the id is unknown or its pack.json
     * is missing or unreadable.
     */
    fun load(
        id: String,
        worker: Executor,
        scaleFor: (PetPack) -> Float,
    ): Loaded? {
        val read = sourceFor(id) ?: return null
        val probed = try {
            read("pack.json")?.use { PetPack.parse(it.readBytes().toString(Charsets.UTF_8)) }
        } catch (e: Exception) {
            Log.w(TAG, "pack $id unreadable", e)
            null
        } ?: return null
        // The same filtered reader serves every sheet decode.
        return Loaded(probed, probed.windowBox(), scaleFor(probed), read, worker)
    }

    /** A [px]-square portrait of the pet lifted from the first frame of [state]. */
    fun portrait(id: String, state: String, px: Int): Bitmap? {
        val read = sourceFor(id) ?: return null
        return try {
            val probed = read("pack.json")?.use { PetPack.parse(it.readBytes().toString(Charsets.UTF_8)) }
                ?: return null
            val anim = probed.primary(state, 0)
            val cell = anim.frames.firstOrNull()?.cell ?: 0
            val col = cell % anim.cols
            val row = cell / anim.cols
            val opts = options().apply {
                inSampleSize = 1
                // Halves while the decoded frame stays at least twice px. With a 512 frame and px
                // 64 this gives 4, a 128 pixel cell.
                while (maxOf(anim.frameW, anim.frameH) / (inSampleSize * 2) >= px * 2) inSampleSize *= 2
            }
            val picked = read(anim.sheet)?.use { stream ->
                val region = BitmapRegionDecoder.newInstance(stream, false) ?: return null
                try {
                    region.decodeRegion(
                        Rect(
                            col * anim.frameW, row * anim.frameH,
                            (col + 1) * anim.frameW, (row + 1) * anim.frameH,
                        ),
                        opts,
                    )
                } finally {
                    region.recycle()
                }
            } ?: return null
            val box = opaqueBounds(picked)
            if (box == null) { picked.recycle(); return null }
            val factor = px / maxOf(box.width(), box.height()).toFloat()
            // Pixel art upscales by whole steps only. With px 64 and a 20 pixel box, 3.2 becomes
            // 3, giving 60 pixels centred 2 pixels in.
            val f = if (probed.pixelArt && factor >= 1f) kotlin.math.floor(factor.toDouble()).toFloat() else factor
            val outW = box.width() * f
            val outH = box.height() * f
            val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            val left = ((px - outW) / 2).roundToInt()
            val top = ((px - outH) / 2).roundToInt()
            Canvas(out).drawBitmap(
                picked,
                box,
                Rect(left, top, outW.roundToInt() + left, outH.roundToInt() + top),
                Paint().apply { isFilterBitmap = !probed.pixelArt },
            )
            picked.recycle()
            out
        } catch (t: Throwable) {
            Log.w(TAG, "portrait $id/$state failed", t)
            null
        }
    }

    /** Tight opaque bounds of [b] as a drawable rect, or null when fully transparent. */
    private fun opaqueBounds(b: Bitmap): Rect? {
        // The bounds start inverted, so right stays -1 when no pixel is opaque.
        var top = b.height; var left = b.width; var bot = -1; var right = -1
        val row = IntArray(b.width)
        for (y in 0 until b.height) {
            b.getPixels(row, 0, b.width, 0, y, b.width, 1)
            // The top byte is alpha; any non-zero alpha counts as opaque.
            for (x in row.indices) if (row[x] ushr 24 != 0) {
                if (x < left) left = x; if (x > right) right = x
                if (y < top) top = y; if (y > bot) bot = y
            }
        }
        // Rect right and bottom are exclusive, hence the +1.
        return if (right < 0) null else Rect(left, top, right + 1, bot + 1)
    }

    /** Asset reader for a bundled pet id, or null when the id is unknown or its pack.json is missing. */
    private fun sourceFor(id: String): ((String) -> InputStream?)? {
        if (id != "deepy-whale") return null
        val read: (String) -> InputStream? = { name ->
            if (Regex("^[a-z0-9-]+\\.(json|png)$").matches(name)) {
                try { context.assets.open(assetPath("assets/pets/$id/$name")) } catch (_: Exception) { null }
            } else {
                null
            }
        }
        // The stream is opened only to confirm that pack.json exists.
        val probe = read("pack.json") ?: return null
        probe.close()
        return read
    }

    companion object {
        private const val TAG = "DshPet"

        /** Per-animation decoded-sheet byte budget (6 MB). */
        const val SHEET_BYTES = 6 * 1024 * 1024

        /** LRU ceiling for the cache (idle sheet excluded, it is resident). */
        private const val CACHE_BYTES = 16 * 1024 * 1024

        /** Full-sheet decode options (no density scaling, ARGB_8888). */
        private fun options(): BitmapFactory.Options =
            BitmapFactory.Options().apply {
                inScaled = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

        /**
         * Per-cell factor: the pack max, capped to screen need, lowered by one
         * until one animation's sheet fits [budget] bytes.
         */
        fun perLogicalFor(
            packScale: Int,
            screenScale: Float,
            anim: PetAnimation,
            budget: Int,
        ): Int {
            // The screen need rounds up. Pack 4 with screen 2.3 starts at 3.
            var per = minOf(packScale, screenScale.let { kotlin.math.ceil(it.toDouble()).toInt() }.coerceAtLeast(1))
            val cells = minOf(anim.cols, anim.cells)
            // ARGB_8888 bytes of the scaled sheet: cells × rows × box × factor² × 4.
            while (per > 1 &&
                cells * 4L * anim.box.w * per * anim.rows * anim.box.h * per > budget
            ) {
                // It never goes below 1, even when the sheet still exceeds the budget.
                per--
            }
            return per
        }

    }
}

/*
 * Shows one completed artifact full screen and picks a viewer from its stored MIME type: PDF pages
 * drawn to bitmaps with page buttons, video or audio in a VideoView, HTML and images in a WebView,
 * other text as selectable plain text, and otherwise a button that hands the file to another app.
 * onCreate reads the key from the intent, asks ArtifactFiles for the file and its metadata, builds
 * the top bar, then adds the chosen viewer below it. The viewer objects are kept in fields so that
 * onPause, onResume and onDestroy can pause or release them, and the PDF page and playback
 * position are saved and restored across recreation.
 */
package wang.chitu.mobile.lab

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import java.io.ByteArrayOutputStream
import java.io.File

class ArtifactPreviewActivity : Activity() {
    private val previewBackground = Color.rgb(20, 23, 29)
    private lateinit var key: String
    private var web: WebView? = null
    private var video: VideoView? = null
    private var renderer: PdfRenderer? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var bitmap: Bitmap? = null
    private var currentPage = 0
    /**
     * Converts dp to pixels, truncating, so at density 2.75 dp(8) gives 22.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Without a key nothing can be looked up, so the screen closes at once.
        key = intent.getStringExtra("key") ?: run { finish(); return }
        try {
            // Any throw from here to the end of the block reaches the catch below, which shows a
            // toast and finishes.
            val (file, meta) = ArtifactFiles.completed(this, key)
            window.setDecorFitsSystemWindows(false)
            val root = LinearLayout(this); root.orientation = LinearLayout.VERTICAL; root.setBackgroundColor(previewBackground)
            // Content is drawn edge to edge, so the root is padded by the system bar and cutout
            // insets to keep the bar clear of them; the insets are returned unchanged.
            root.setOnApplyWindowInsetsListener { view, i ->
                val m = i.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                view.setPadding(m.left, m.top, m.right, m.bottom); i
            }
            val bar = LinearLayout(this); bar.gravity = Gravity.CENTER_VERTICAL; bar.setPadding(dp(8), dp(8), dp(8), dp(8))
            fun action(label: String, block: () -> Unit) = Button(this).apply { text = label; setTextColor(Color.WHITE); setBackgroundColor(Color.TRANSPARENT); minWidth = dp(48); minHeight = dp(44); setOnClickListener { block() } }
            bar.addView(action("返回") { finish() })
            bar.addView(TextView(this).apply { text = meta.getString("name"); textSize = 15f; setTextColor(Color.WHITE); maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE }, LinearLayout.LayoutParams(0, dp(44), 1f))
            bar.addView(action("保存") { export("save") })
            bar.addView(action("分享") { export("share") })
            // Insets are requested again after setContentView so the listener pads the root now
            // that it is attached.
            root.addView(bar); setContentView(root); root.requestApplyInsets()
            // Both light-bar flags are cleared, which gives light system icons over the dark
            // background.
            window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
            val mime = meta.getString("mime")
            when {
                mime == "application/pdf" -> pdf(root, file, state?.getInt("page") ?: 0)
                mime.startsWith("video/") || mime.startsWith("audio/") -> {
                    val player = VideoView(this); video = player
                    player.setMediaController(MediaController(this).apply { setAnchorView(player) })
                    val holder = FrameLayout(this); root.addView(holder, LinearLayout.LayoutParams(-1, 0, 1f)); holder.addView(player, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
                    player.setVideoPath(file.absolutePath)
                    // Seeking waits for preparation, which restores the saved position (0 on a
                    // fresh start) before playback begins.
                    player.setOnPreparedListener { player.seekTo(state?.getInt("position") ?: 0); player.start() }
                    // Returning true marks the error as handled by this listener.
                    player.setOnErrorListener { _, _, _ -> Toast.makeText(this, "此编码无法播放，可保存后用其他应用打开", Toast.LENGTH_LONG).show(); true }
                }
                // The HTML is read whole into a string and loaded under an https base, so relative
                // links in it resolve against that origin.
                mime == "text/html" -> browser(root).apply { settings.javaScriptEnabled = true; val base = "https://preview.artifact.example/"; loadDataWithBaseURL(base, file.readText(), "text/html", "UTF-8", null) }
                mime.startsWith("image/") -> browser(root).apply {
                    settings.setBuiltInZoomControls(true); settings.setDisplayZoomControls(false)
                    // The page below requests /image, which is answered from the local file
                    webViewClient = object : WebViewClient() {
                        // Only the exact image URL is answered from the file; a null result lets
                        // WebView load any other request itself.
                        override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) = if (r.url.toString() == "https://preview.artifact.example/image") WebResourceResponse(mime, null, file.inputStream()) else null
                        // This client replaces the one set in browser, so every navigation from
                        // the image page is blocked rather than opened externally.
                        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = true
                    }
                    loadDataWithBaseURL("https://preview.artifact.example/", "<meta name='viewport' content='width=device-width,initial-scale=1'><body style='margin:0;background:#14171d;display:flex;min-height:100vh;align-items:center;justify-content:center'><img style='max-width:100%;height:auto' src='/image'></body>", "text/html", "UTF-8", null)
                }
                mime.startsWith("text/") -> {
                    val scroll = ScrollView(this); val body = TextView(this).apply { setTextColor(Color.WHITE); setTextIsSelectable(true); textSize = 15f; setPadding(dp(16), dp(16), dp(16), dp(24)); text = previewText(file) }
                    scroll.addView(body); root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
                }
                else -> root.addView(action("用其他应用打开") { export("open") })
            }
        } catch (_: Throwable) { Toast.makeText(this, "预览暂时不可用，请重新下载后重试", Toast.LENGTH_LONG).show(); finish() }
    }
    /**
     * Save runs on a worker thread and toasts the string ArtifactFiles returns; share and open run
     * on the UI thread, where a failure is shown as no app being available.
     */
    private fun export(kind: String) {
        if (kind == "save") {
            Thread {
                try { val r = ArtifactFiles.action(this, key, kind); runOnUiThread { Toast.makeText(this, r, Toast.LENGTH_LONG).show() } }
                catch (_: Throwable) { runOnUiThread { Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_LONG).show() } }
            }.start(); return
        }
        try { ArtifactFiles.action(this, key, kind) } catch (_: Throwable) { Toast.makeText(this, "没有可用的应用", Toast.LENGTH_LONG).show() }
    }
    /**
     * Returns at most the first 2 MiB (2,097,152 bytes) decoded as UTF-8, plus a note when the
     * file is longer.
     */
    private fun previewText(file: File): String {
        val limit = 2 * 1024 * 1024
        val bytes = ByteArrayOutputStream()
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(8192)
            while (bytes.size() < limit) {
                // Each read asks for no more than the room left, so the buffer stops exactly at
                // the limit; a negative count means end of file.
                val n = input.read(buffer, 0, minOf(buffer.size, limit - bytes.size())); if (n < 0) break; bytes.write(buffer, 0, n)
            }
        }
        val prefix = bytes.toString("UTF-8")
        val suffix = if (file.length() > limit) "\n\n仅预览前 2 MB，完整内容可保存到下载查看。" else ""
        return prefix + suffix
    }
    private fun browser(root: LinearLayout) = WebView(this).also {
        // File and content access are turned off; the view is kept in web so lifecycle calls reach
        // it.
        web = it; it.setBackgroundColor(previewBackground); it.settings.allowFileAccess = false; it.settings.allowContentAccess = false; it.settings.domStorageEnabled = true
        it.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // Subframe navigations are left to the WebView.
                if (!r.isForMainFrame) return false
                val scheme = r.url.scheme
                // Main-frame http or https links open in another app, other schemes are dropped,
                // and true keeps the WebView on its page either way.
                if (scheme == "https" || scheme == "http") try { startActivity(Intent(Intent.ACTION_VIEW, r.url)) } catch (_: Throwable) {}
                return true
            }
        }
        root.addView(it, LinearLayout.LayoutParams(-1, 0, 1f))
    }
    private fun pdf(root: LinearLayout, file: File, start: Int) {
        // The descriptor and renderer stay open for the life of the screen and are closed in
        // onDestroy.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).also { descriptor = it; renderer = PdfRenderer(it) }
        val image = ImageView(this).apply { adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER }
        root.addView(image, LinearLayout.LayoutParams(-1, 0, 1f))
        val nav = LinearLayout(this).apply { gravity = Gravity.CENTER }
        val label = TextView(this).apply { setTextColor(Color.WHITE); setPadding(dp(12), 0, dp(12), 0) }
        val prev = Button(this).apply { text = "上一页" }; val next = Button(this).apply { text = "下一页" }
        fun render(i: Int) {
            // The index is clamped, so a restored page past the end shows the last page.
            val r = renderer ?: return; currentPage = i.coerceIn(0, r.pageCount - 1)
            r.openPage(currentPage).use { page ->
                val display = resources.displayMetrics
                // The scale fits the screen width but caps the bitmap at 2048 px wide and 4096 px
                // tall; for a 612x792 page on a 1080 px screen the factors are 1.76, 3.35 and
                // 5.17, so 1.76 gives a 1077x1394 bitmap.
                val scale = minOf(display.widthPixels.toDouble() / page.width, 2048.0 / page.width, 4096.0 / page.height)
                val w = (page.width * scale).toInt().coerceAtLeast(1); val h = (page.height * scale).toInt().coerceAtLeast(1)
                // The bitmap is filled white first because the page renders over whatever is
                // already in it.
                val old = bitmap; val next = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                // The old bitmap is recycled only after the ImageView holds the new one.
                page.render(next, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); bitmap = next; image.setImageBitmap(next); old?.recycle()
            }
            // The buttons are disabled at the first and last page.
            label.text = "${currentPage + 1} / ${r.pageCount}"; prev.isEnabled = currentPage > 0; next.isEnabled = currentPage + 1 < r.pageCount
        }
        prev.setOnClickListener { render(currentPage - 1) }; next.setOnClickListener { render(currentPage + 1) }
        nav.addView(prev); nav.addView(label); nav.addView(next); root.addView(nav); render(start)
    }
    /**
     * Position is 0 when no video was shown.
     */
    override fun onSaveInstanceState(out: Bundle) { out.putInt("page", currentPage); out.putInt("position", video?.currentPosition ?: 0); super.onSaveInstanceState(out) }
    override fun onPause() { video?.pause(); web?.onPause(); super.onPause() }; override fun onResume() { super.onResume(); web?.onResume() }
    /**
     * Everything still held is released, including the last page bitmap.
     */
    override fun onDestroy() { video?.stopPlayback(); web?.destroy(); renderer?.close(); descriptor?.close(); bitmap?.recycle(); super.onDestroy() }
}

/*
 * Hosts the child's /kid/ study pages in a WebView and connects them to the app. The page comes
 * from the launch intent, the page remembered by Study.info(), or plan.html. The mistakes page
 * gets a bottom navigation bar under the WebView, and every other page fills the screen.
 * File-chooser requests from a page open the camera after a runtime permission check, and the
 * page's microphone requests wait for the system RECORD_AUDIO permission. The Bridge class lets
 * page JavaScript close the screen, trigger a sync, start SnapActivity and read or drop pending
 * snaps. A new intent for a different page recreates the activity, because the layout depends on
 * the page.
 */
package cn.weltevo.kidlock

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.File

import org.json.JSONException

/**
 * WebView host for the child's study pages under /kid/.
 */
class StudyActivity : AppCompatActivity() {

    companion object {
        /** The one page that gets the app's own bottom bar. */
        private const val MISTAKES_PAGE = "/kid/mistakes.html"

        /**
         * Passes no page extra, so requestedPage falls back to the remembered page or plan.html.
         * NEW_TASK allows the call from a non-activity context, and SINGLE_TOP sends the intent to
         * an instance already on top through onNewIntent.
         */
        fun open(ctx: Context) =
            ctx.startActivity(Intent(ctx, StudyActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))

        fun openMistakes(ctx: Context) =
            ctx.startActivity(Intent(ctx, StudyActivity::class.java).putExtra("page", MISTAKES_PAGE).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    private lateinit var web: WebView
    // Which page this instance was created for.
    private var shownPage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing here leaves web uninitialized, which is why onResume, onNewIntent and
        // onDestroy check ::web.isInitialized.
        if (!Store.bound) { finish(); return }

        web = WebView(this)
        val first = requestedPage()
        shownPage = first
        if (first == MISTAKES_PAGE) {
            // The mistakes page gets the app's bottom bar, with a way back to the time screen.
            val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // A height of 0 with weight 1 gives the WebView all the vertical space the bar does
            // not take.
            root.addView(web, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            val bottomBar = BottomNavigationView(this).apply {
                inflateMenu(R.menu.bottom_nav)
                setBackgroundColor(ContextCompat.getColor(this@StudyActivity, R.color.card))
                itemIconTintList = ContextCompat.getColorStateList(this@StudyActivity, R.color.bottom_nav_tint)
                itemTextColor = ContextCompat.getColorStateList(this@StudyActivity, R.color.bottom_nav_tint)
                // The item is selected before the listener is attached, so selecting it here does
                // not run the navigation code.
                selectedItemId = R.id.nav_mistakes
                setOnItemSelectedListener { item ->
                    when (item.itemId) {
                        R.id.nav_mistakes -> true
                        R.id.nav_time -> {
                            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the
                            // task instead of stacking a new one, and finish removes this screen.
                            startActivity(Intent(this@StudyActivity, MainActivity::class.java).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                            finish()
                            true
                        }
                        else -> false
                    }
                }
            }
            root.addView(bottomBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            setContentView(root)
        } else {
            setContentView(web, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // no file:// access; keep it that way explicitly
            allowFileAccess = false
        }
        web.addJavascriptInterface(Bridge(), "KidLock")
        web.webViewClient = object : WebViewClient() {
            // Stay on our host; other links open in a browser.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                // Only hosts are compared, so a link to the server's host with any path or scheme
                // loads here. Any other link returns true, after being handed to an external app.
                if (req.url.host == Uri.parse(Store.server).host) return false
                // If no app can open the URL the failure is ignored, and the navigation is still
                // cancelled.
                try { startActivity(Intent(Intent.ACTION_VIEW, req.url)) } catch (_: Throwable) {}
                return true
            }
        }
        // The WebView has no permission dialog of its own; camera and microphone
        // are asked for through the system before the page gets them.
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // A chooser callback still waiting is answered with null first, so the earlier
                // page request is not left hanging.
                fileCallback?.onReceiveValue(null)
                fileCallback = cb
                val granted = ContextCompat.checkSelfPermission(this@StudyActivity, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                // Returning true tells the WebView that this code will answer cb itself.
                if (granted) launchCamera() else askCamera.launch(Manifest.permission.CAMERA)
                return true
            }
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // A request without audio is denied outright. A request for audio and video
                    // gets only audio granted.
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE !in request.resources) {
                        request.deny()
                        return@runOnUiThread
                    }
                    val granted = ContextCompat.checkSelfPermission(this@StudyActivity, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    } else {
                        // Only one request is held, so a second request made before the user
                        // answers replaces the first.
                        pendingAudio = request
                        askMic.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
        })
        web.loadUrl(pageUrl(first))
    }

    /**
     * Which page to show: the intent's "page" if it is a /kid/ path, then the
     * page from Study.info(), then plan.html.
     */
    private fun requestedPage(): String {
        // An extra outside /kid/, such as "/admin.html", is ignored and the fallbacks apply.
        intent.getStringExtra("page")?.takeIf { it.startsWith("/kid/") }?.let { return it }
        // optString gives "" for a missing key, which falls through to plan.html. A remembered
        // page is used without the /kid/ check.
        val remembered = Study.info()?.optString("page")
        if (!remembered.isNullOrEmpty()) return remembered
        return "/kid/plan.html"
    }

    private fun pageUrl(page: String = requestedPage()): String = Study.pageUrl(page)

    private lateinit var askCamera: ActivityResultLauncher<String>

    /**
     * Launchers must be registered before the activity starts, so they are registered here during
     * construction.
     */
    init {
        askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchCamera()
            else { fileCallback?.onReceiveValue(null); fileCallback = null; toast("没有相机权限，拍不了照片") }
        }
    }

    private lateinit var askMic: ActivityResultLauncher<String>
    // The page's microphone request, waiting for the user's answer to the system dialog.
    private var pendingAudio: PermissionRequest? = null

    init {
        askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val req = pendingAudio
            // Cleared before answering, so a later result cannot answer the same request twice.
            pendingAudio = null
            if (granted) req?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            else { req?.deny(); toast("没有麦克风权限，录不了音") }
        }
    }

    private fun launchCamera() {
        val dir = File(cacheDir, "photos").also { it.mkdirs() }
        // Photos are not removed elsewhere; drop any older than an hour.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 3_600_000 }?.forEach { it.delete() }
        // The millisecond timestamp keeps names distinct between shots.
        val file = File(dir, "p${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "${packageName}.files", file)
        // Kept for the takePhoto result, because TakePicture reports only success or failure.
        photoUri = uri
        // launch throws when no activity can take the picture. The pending chooser is then
        // answered with null.
        runCatching { takePhoto.launch(uri) }.onFailure {
            fileCallback?.onReceiveValue(null); fileCallback = null
            toast("打不开相机")
        }
    }

    override fun onResume() {
        super.onResume()
        if (Store.bound) Snaps.kick(this)
        // Let the page know it is visible again.
        if (::web.isInitialized) {
            // Fires a synthetic event only; document.visibilityState itself is not changed.
            web.evaluateJavascript("document.dispatchEvent(new Event('visibilitychange'))", null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Another page may need another layout, so recreate; the same page just reloads.
        val next = requestedPage()
        // recreate reruns onCreate with the intent stored by setIntent, so requestedPage resolves
        // the new page and picks its layout.
        if (next != shownPage) recreate() else if (::web.isInitialized) web.loadUrl(pageUrl(next))
    }

    override fun onDestroy() {
        if (::web.isInitialized) {
            web.removeJavascriptInterface("KidLock")   // don't leave the child surface callable
            web.destroy()
        }
        super.onDestroy()
    }

    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var photoUri: Uri? = null
    /**
     * Like the init blocks, this registers during construction; it runs after them in textual
     * order.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val cb = fileCallback; fileCallback = null
        // On success the page receives the single photo URI. On cancel or failure it receives
        // null.
        cb?.onReceiveValue(if (ok) photoUri?.let { arrayOf(it) } else null)
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /** Exposed to the pages' JavaScript as KidLock. */
    @Suppress("unused")   // called from JavaScript
    inner class Bridge {
        // JavascriptInterface methods are called on a WebView background thread, so UI work is
        // posted to the main thread.
        @JavascriptInterface fun close() = runOnUiThread { finish() }

        /**
         * The page saved the plan: sync now, through the service when it is
         * running, otherwise directly.
         */
        @JavascriptInterface fun planSaved() = runOnUiThread {
            val svc = GuardService.instance
            // A non-null instance means the service is running. Otherwise the sync runs through
            // Api.async, and any failure is swallowed by runCatching.
            if (svc != null) svc.syncNow()
            else Api.async { runCatching { Api.sync(this@StudyActivity, null) } }
        }

        // Open the camera for one subject.
        @JavascriptInterface fun snap(subjectId: String) = runOnUiThread {
            // A subject id that is not an integer becomes 0.
            SnapActivity.open(this@StudyActivity, subjectId.toIntOrNull() ?: 0)
        }

        @Throws(JSONException::class)
        @JavascriptInterface fun snapPending(): String = Snaps.pending(this@StudyActivity).toString()
        @JavascriptInterface fun snapDrop(id: String) = Snaps.drop(this@StudyActivity, id)
    }
}

/*
 * Checks whether the server offers a newer app build, asks the user once per version, downloads
 * the APK and opens the system installer. The version info comes from Api.latestApp, or else from
 * the "latest_app" entry of Store.config. The download goes through the system DownloadManager, or
 * through an in-app HttpURLConnection thread when that cannot be enqueued. Progress, the download
 * id and the tracked version live in volatile fields shared by worker threads, the main-thread
 * ticker and any activity that calls attach. The id and version code are also saved in
 * SharedPreferences so a recreated process can reconnect. When installs from this app are not yet
 * allowed, the user is sent to the settings screen, and resumeInstall must be called on return to
 * continue.
 */
package cn.weltevo.kidlock

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONObject

object ApkUpdater {
    // 当前安装的版本号：只有更高的版本才算更新
    private const val CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE

    /**
     * Encodes the download state: null is idle, -1 is running with an unknown size, 0 to 99 is a
     * running percentage, and 100 is finished.
     */
    @Volatile
    var progress: Int? = null
        private set
    @Volatile
    private var fetched: JSONObject? = null
    @Volatile
    private var downloaded: File? = null
    @Volatile
    private var downloadedCode = 0
    @Volatile
    private var askedVersion = 0
    @Volatile
    private var waitingPermission = false
    @Volatile
    private var permissionWindowUntil = 0L

    fun permissionWindowOpen(): Boolean = SystemClock.elapsedRealtime() < permissionWindowUntil

    fun available(): JSONObject? {
        val remote = fetched ?: Store.config.optJSONObject("latest_app") ?: return null
        val code = remote.optInt("version_code")
        val url = remote.optString("url").takeIf { it.isNotBlank() } ?: return null
        if (code <= CURRENT_VERSION_CODE) return null
        return JSONObject()
            .put("version_code", code)
            .put("version_name", remote.optString("version_name"))
            .put("url", if (url.startsWith("http")) url else Store.server.trimEnd('/') + url)
    }

    fun checkOnLaunch(activity: AppCompatActivity, onChecked: (() -> Unit)? = null) {
        attach(activity, onChecked ?: {})
        Api.async {
            val checked = runCatching { Api.latestApp() }.getOrNull()
            // The elvis binds tighter than the comparison, so a failed or empty answer leaves the
            // previous fetched value in place.
            if (checked?.optInt("version_code") ?: 0 > 0) fetched = checked
            // onChecked is reached only when an update is offered; otherwise the coroutine returns
            // here.
            val update = available() ?: return@async
            val code = update.optInt("version_code")
            activity.runOnUiThread {
                onChecked?.invoke()
                // Skips the prompt on a closing activity, for a version already asked about, or
                // while a download is running or finished.
                if (!activity.isFinishing && !activity.isDestroyed && askedVersion != code && progress == null) {
                    askedVersion = code
                    prompt(activity, update.optString("version_name"))
                }
            }
        }
    }

    private fun prompt(activity: AppCompatActivity, version: String) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("有新版本 $version")
            .setMessage("时光存钱罐出新版本了，更新一下更好用。\n点「现在更新」会在后台下载，可以接着用，下载好了提醒你安装；更新不会影响你的时间。")
            .setPositiveButton("现在更新", null)
            .setNegativeButton("下次再说", null).create()
        // 「现在更新」：先关掉对话框，再开始下载
        dialog.setOnShowListener {
            // Replacing the click handler after show keeps the dialog from closing on its own, so
            // it is dismissed explicitly before the download starts.
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                runCatching { dialog.dismiss() }
                start(activity, currentListener ?: {})
            }
        }
        dialog.show()
    }

    // 后台下载器的进度（页面离开再回来也能看到）
    @Volatile
    private var dmId: Long = -1L
    @Volatile
    private var currentListener: (() -> Unit)? = null
    @Volatile
    var lastError: String? = null
        private set
    @Volatile
    private var autoInstalled = 0
    @Volatile
    private var current: java.lang.ref.WeakReference<AppCompatActivity>? = null
    private const val PREFS = "apk_update"

    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Polls once a second on the main thread. It stops when the activity is gone, when the
     * activity is not resumed, or when progress is null or 100; attach and start restart it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val activity = current?.get() ?: return
            if (!activity.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) return
            poll(activity)
            val p = progress
            if (p != null && p != 100) main.postDelayed(this, 1000)
        }
    }

    private fun prefs(ctx: android.content.Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)

    private fun dm(ctx: android.content.Context): android.app.DownloadManager? =
        ctx.applicationContext.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as? android.app.DownloadManager

    // 页面回来重连：继续显示/推进后台下载进度
    fun attach(activity: AppCompatActivity, onChange: () -> Unit) {
        current = java.lang.ref.WeakReference(activity)
        currentListener = onChange
        val p = prefs(activity)
        // After a process restart the in-memory id is lost, so it is read back from preferences.
        if (dmId < 0L) dmId = p.getLong("id", -1L)
        if (dmId < 0L) return
        val code = p.getInt("code", 0)
        // With a saved code of 12 and an installed build of 12, the leftover job and preferences
        // are dropped instead of showing stale progress.
        if (code <= CURRENT_VERSION_CODE) {
            // 已更到这版或更新了：清理残留下载，别给空进度
            runCatching { dm(activity)?.remove(dmId) }
            p.edit().clear().apply()
            dmId = -1L
            return
        }
        downloadedCode = code
        poll(activity)
        val pr = progress
        if (pr != null && pr != 100) {
            main.removeCallbacks(ticker)
            main.post(ticker)
        }
    }

    private fun poll(activity: AppCompatActivity) {
        val id = dmId.takeIf { it >= 0L } ?: return
        val cursor = runCatching {
            dm(activity)?.query(android.app.DownloadManager.Query().setFilterById(id))
        }.getOrNull() ?: return
        cursor.use { c ->
            if (!c.moveToFirst()) {
                progress = null
                dmId = -1L
                prefs(activity).edit().clear().apply()
                currentListener?.invoke()
                return
            }
            val status = c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS))
            val done = c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            when (status) {
                android.app.DownloadManager.STATUS_SUCCESSFUL -> {
                    progress = 100
                    lastError = null
                    // 下好了：后台也先提醒一次自动弹安装（已弹过就不再弹）
                    if (autoInstalled != downloadedCode &&
                        activity.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
                        autoInstalled = downloadedCode
                        installOrRequestDm(activity)
                    }
                }
                // A failed job is removed and forgotten, so the next start enqueues a fresh one.
                android.app.DownloadManager.STATUS_FAILED -> {
                    progress = null
                    lastError = "下载没成功，请检查网络"
                    runCatching { dm(activity)?.remove(id) }
                    dmId = -1L
                    prefs(activity).edit().clear().apply()
                }
                else -> progress = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 99) else -1
            }
        }
        currentListener?.invoke()
    }

    // 一键：没下好就开始后台下载，下好了就装
    fun start(activity: AppCompatActivity, onChange: () -> Unit) {
        val update = available() ?: return
        current = java.lang.ref.WeakReference(activity)
        currentListener = onChange
        // A finished download is installed from whichever path produced it: the DownloadManager
        // job if one is tracked, else the in-app file.
        if (readyToInstall()) {
            if (dmId >= 0L) installOrRequestDm(activity) else downloaded?.let { installOrRequest(activity, it) }
            onChange()
            return
        }
        val p = progress
        // A download already in progress is not enqueued twice; the caller is only refreshed.
        if (p != null && p != 100) { onChange(); return }
        lastError = null
        val code = update.optInt("version_code")
        val name = update.optString("version_name")
        val d = dm(activity)
        val started = runCatching {
            val fileName = "kidlock-" + code + ".apk"
            // Removes any earlier file with this name at the destination before enqueueing.
            File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), fileName).delete()
            val req = android.app.DownloadManager.Request(Uri.parse(update.optString("url")))
                .setTitle("时光存钱罐 " + name)
                .setDescription("正在下载新版本，下载好了点这里安装")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(activity, android.os.Environment.DIRECTORY_DOWNLOADS, fileName)
                .setAllowedOverMetered(true).setAllowedOverRoaming(true)
            (d ?: error("download")).enqueue(req)
        }.getOrNull()
        if (started == null) {
            // DownloadManager 不可用：退回应用内下载
            legacyDownload(activity, update.optString("url"), name, code,
                onProgress = { onChange() }, onDone = { err ->
                    if (err != null) android.widget.Toast.makeText(activity, err, android.widget.Toast.LENGTH_LONG).show()
                    onChange()
                })
            return
        }
        // The fields and the saved preferences must agree, since attach after a restart rebuilds
        // state from the preferences alone.
        dmId = started
        downloadedCode = code
        downloaded = null
        progress = -1
        prefs(activity).edit().putLong("id", started).putInt("code", code).apply()
        android.widget.Toast.makeText(activity, "新版本在后台下载，可以接着用；下载好了会提醒你安装", android.widget.Toast.LENGTH_LONG).show()
        onChange()
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    // 兼容旧调用：等价于上面的后台下载 + 轮询回调
    fun download(activity: AppCompatActivity, url: String, version: String, onProgress: (Int?) -> Unit, onDone: (String?) -> Unit) {
        // Maps the shared state to the old callbacks: -1 becomes onProgress(null), 0 to 99 pass
        // through, and 100 or null end with onDone(lastError).
        start(activity) { val p = progress; if (p == 100 || p == null) onDone(lastError) else onProgress(if (p < 0) null else p) }
    }

    // 下好了：用系统下载器里的安装包打开安装界面
    private fun installOrRequestDm(activity: AppCompatActivity) {
        // Without install permission the user is sent to settings and the window is opened, so
        // resumeInstall can continue when they come back.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            waitingPermission = true
            permissionWindowUntil = SystemClock.elapsedRealtime() + 180_000L
            android.widget.Toast.makeText(activity, "第一次更新：请打开「允许来自此来源的应用」，再按返回键", android.widget.Toast.LENGTH_LONG).show()
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return
        }
        val d = dm(activity)
        // The call yields null when the job did not complete successfully, which is handled as a
        // lost package.
        val uri = runCatching { d?.getUriForDownloadedFile(dmId) }.getOrNull()
        if (uri == null) {
            progress = null; dmId = -1L; prefs(activity).edit().clear().apply()
            lastError = "安装包找不到了，请重新下载"
            currentListener?.invoke(); return
        }
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        }.onFailure { android.widget.Toast.makeText(activity, "打不开安装界面：${it.message}", android.widget.Toast.LENGTH_LONG).show() }
    }

    // DownloadManager 不可用时的应用内下载（不贴通知）
    private fun legacyDownload(activity: AppCompatActivity, url: String, version: String, code: Int, onProgress: (Int?) -> Unit, onDone: (String?) -> Unit) {
        // Sets the same -1 "running, size unknown" state that the DownloadManager path uses, so
        // readyToInstall and start behave alike.
        progress = -1
        onProgress(null)
        thread(name = "kidlock-apk-update") {
            val error = runCatching {
                val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                // The name uses the version name, or "latest" when it is blank; the .part file
                // keeps a half-written download from being taken as the target.
                val target = File(dir, "kidlock-${version.ifBlank { "latest" }}.apk")
                val tmp = File(dir, target.name + ".part")
                tmp.delete()
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 120_000
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "application/vnd.android.package-archive")
                }
                try {
                    connection.connect()
                    // Any non-2xx status aborts through error(), whose message becomes the text
                    // passed to onDone.
                    if (connection.responseCode !in 200..299) error("下载失败（${connection.responseCode}）")
                    val total = connection.contentLengthLong
                    connection.inputStream.use { input ->
                        tmp.outputStream().buffered().use { output ->
                            val buffer = ByteArray(65_536)
                            var loaded = 0L
                            var last = -1
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                loaded += read
                                if (total > 0) {
                                    // With 655,360 of 2,000,000 bytes read this is 32. The UI is
                                    // posted only when the percentage changes, not for every 64
                                    // KiB buffer.
                                    val percent = (loaded * 100 / total).toInt().coerceIn(0, 99)
                                    if (percent != last) {
                                        last = percent
                                        progress = percent
                                        activity.runOnUiThread { onProgress(percent) }
                                    }
                                }
                            }
                            // Rejects a body shorter or longer than the declared Content-Length;
                            // when the length is unknown this check is skipped.
                            if (total > 0 && loaded != total) error("安装包下载不完整，请重试")
                        }
                    }
                    // When rename fails, the target is written by copying and the temporary file
                    // is deleted.
                    if (!tmp.renameTo(target)) {
                        tmp.copyTo(target, overwrite = true)
                        tmp.delete()
                    }
                    downloaded = target
                    downloadedCode = code
                    progress = 100
                    activity.runOnUiThread { onProgress(100); installOrRequest(activity, target) }
                } finally {
                    connection.disconnect()
                }
            }.fold({ null }, { it.message ?: "下载失败，请检查网络" })
            if (error == null) activity.runOnUiThread { onDone(null) }
            else { progress = null; lastError = error; activity.runOnUiThread { onDone(error) } }
        }
    }

    /**
     * Also requires that the tracked version is still the one on offer, so a build finished for an
     * older offer is not installed.
     */
    fun readyToInstall(): Boolean = progress == 100 && (dmId >= 0L || downloaded?.exists() == true) && available()?.optInt("version_code") == downloadedCode

    fun resumeInstall(activity: AppCompatActivity) {
        // Meant for the activity's resume after returning from settings; it does nothing unless a
        // permission request is pending and now granted.
        if (!waitingPermission || !activity.packageManager.canRequestPackageInstalls()) return
        if (dmId >= 0L && progress == 100) { waitingPermission = false; installOrRequestDm(activity); return }
        // The pending flag is cleared whether or not an in-app file still exists.
        downloaded?.takeIf { it.exists() }?.let { waitingPermission = false; install(activity, it) } ?: run { waitingPermission = false }
    }

    private fun installOrRequest(activity: AppCompatActivity, file: File) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            waitingPermission = true
            permissionWindowUntil = SystemClock.elapsedRealtime() + 180_000L
            android.widget.Toast.makeText(activity, "第一次更新：请打开「允许来自此来源的应用」，再按返回键", android.widget.Toast.LENGTH_LONG).show()
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
        } else install(activity, file)
    }

    private fun install(activity: AppCompatActivity, file: File) {
        if (!file.exists()) { downloaded = null; progress = null; return }
        // FileProvider throws for a file outside the paths configured for this authority.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }
}

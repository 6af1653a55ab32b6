/*
 * Runs the parent-only screen for a device lock: binding to a parent account by scanned QR code,
 * deep link or typed code, then showing connection state, permission setup, app updates and
 * today's usage quota. onResume asks for the parent PIN unless it was entered within the last five
 * minutes, then starts a loop that calls render every 5 seconds until onPause stops it. Bind,
 * unbind and sync run through Api.async and post back to the main handler, which re-enables
 * buttons, shows a toast and re-renders. render rebuilds every visible state from Store, Policy
 * and live permission checks each time instead of keeping its own copy.
 */
package cn.weltevo.kidlock

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import cn.weltevo.kidlock.databinding.ActivityParentBinding
import cn.weltevo.kidlock.databinding.ItemRuleBinding

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * 家长专区：扫码绑定、连接状态、权限引导（无障碍 + 省电 + 厂商自启引导）、每日额度进度。
 */
class ParentActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener or the refresher can run, so every later access sees an
     * initialized binding.
     */
    private lateinit var b: ActivityParentBinding
    /**
     * Background callbacks from Api.async post through this handler because Android views may only
     * be touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; a cancelled scan gives null contents and is ignored.
     */
    private val scan = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { handleLink(Uri.parse(it)) }
    }

    /**
     * Re-posts itself every 5 seconds so accessibility state, sync time and quota update while the
     * screen is visible; started in onResume and removed in onPause.
     */
    private val refresher = object : Runnable {
        override fun run() {
            render()
            main.postDelayed(this, 5_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityParentBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.btnScan.setOnClickListener { startScan() }
        // Pre-fills the current Store.server and calls doBind directly, skipping the rebind
        // confirmation in handleLink; this button is only visible while unbound.
        b.btnCode.setOnClickListener { Dialogs.code(this, Store.server) { s, c -> doBind(s, c) } }
        b.btnAccessibility.setOnClickListener { openAccessibility() }
        b.btnBattery.setOnClickListener { requestBattery() }
        b.btnAutostart.setOnClickListener { showAutostartHelp() }
        b.btnSync.setOnClickListener { syncNow(true) }
        b.btnExit.setOnClickListener {
            Dialogs.confirmExit(this) { render() }
        }
        // Resuming clears the local exit flag, prompts for accessibility if the guard service is
        // not running, then syncs without a toast and re-renders.
        b.btnResume.setOnClickListener {
            Store.localDisabled = false
            if (!GuardService.running) openAccessibility()
            syncNow(false)
            render()
        }
        b.btnUnbind.setOnClickListener { confirmUnbind() }
        b.btnUpdate.setOnClickListener {
            // A missing latest_app object or a blank url aborts silently.
            val la = Store.config.optJSONObject("latest_app") ?: return@setOnClickListener
            var url = la.optString("url").ifBlank { return@setOnClickListener }
            // A url that does not start with "http" is treated as relative and appended to
            // Store.server, so "/a.apk" with server "S" becomes "S/a.apk".
            if (!url.startsWith("http")) url = Store.server + url
            // Disabled until onDone so a second tap cannot start a parallel download; a null
            // progress value means the connection is still being opened.
            b.btnUpdate.isEnabled = false
            ApkUpdater.download(this, url, la.optString("version_name"),
                onProgress = { p ->
                    b.btnUpdate.text = if (p == null) "正在连接…" else "正在下载 $p%…"
                },
                onDone = { err ->
                    b.btnUpdate.isEnabled = true
                    render()
                    if (err != null) Toast.makeText(this, err, Toast.LENGTH_LONG).show()
                })
        }
        b.version.text = getString(R.string.version_line, BuildConfig.VERSION_NAME)
        b.btnBack.setOnClickListener { finish() }

        // A kidlock link that launched the activity is handled the same way as a scanned code.
        intent?.data?.let(::handleLink)
    }

    /**
     * Links delivered to an already existing instance arrive here instead of in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let(::handleLink)
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume so an install the updater has pending can continue after the user
        // returns from a system screen.
        ApkUpdater.resumeInstall(this)
        // Cancelling the PIN dialog closes the screen; OK stamps unlockedAt, which opens the
        // five-minute window checked by gateOk.
        if (!gateOk()) {
            Dialogs.pin(this, "家长专区", "请输入家长 PIN",
                onCancel = { finish() },
                onOk = { unlockedAt = System.currentTimeMillis() })
        }
        // Posting the refresher runs render immediately, then every 5 seconds.
        main.post(refresher)
        // 已绑定时进入页面先同步一次
        if (Store.bound) syncNow(false)
    }

    override fun onPause() {
        super.onPause()
        main.removeCallbacks(refresher)
    }

    // ---- 扫码 / 链接 ----

    private fun startScan() {
        scan.launch(ScanOptions()
            .setPrompt("扫描家长后台「添加设备」里的二维码")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE))
    }

    /**
     * Only links with scheme kidlock and host bind are accepted; anything else gets a toast and is
     * dropped.
     */
    private fun handleLink(u: Uri) {
        if (u.scheme != "kidlock" || u.host != "bind") {
            Toast.makeText(this, "这不是小锁的绑定二维码", Toast.LENGTH_LONG).show()
            return
        }
        // Non-digits are stripped, so "12-34 5" becomes "12345"; a link without a code parameter
        // returns silently.
        val code = u.getQueryParameter("code")?.filter { it.isDigit() } ?: return
        // A server parameter not starting with "http" is ignored in favour of the stored server.
        val server = u.getQueryParameter("server")?.takeIf { it.startsWith("http") } ?: Store.server

        // 已绑定时先确认再重新绑定
        if (Store.bound) {
            // Rebinding an already bound device needs the PIN if one is set, otherwise a plain
            // confirmation dialog.
            if (Api.hasPin()) {
                Dialogs.pin(this, "重新绑定",
                    "这台设备已经绑定到「${Store.ownerName}」。输入家长 PIN 后，会换成新的家长账号或新的设备记录。",
                    onOk = { doBind(server, code) })
                return
            }
            MaterialAlertDialogBuilder(this)
                .setTitle("重新绑定？")
                .setMessage("这台设备已经绑定到「${Store.ownerName}」。重新绑定会换成新的家长账号或新的设备记录。")
                .setNegativeButton("取消", null)
                .setPositiveButton("重新绑定") { _, _ -> doBind(server, code) }
                .show()
            return
        }
        doBind(server, code)
    }

    /**
     * Scan button stays disabled until the background work posts back, preventing overlapping
     * binds.
     */
    private fun doBind(server: String, code: String) {
        b.btnScan.isEnabled = false
        Api.async {
            // Bind is followed immediately by a sync with a null status; an exception from either
            // is caught and its message shown.
            val err = runCatching { Api.bind(server, code); Api.sync(this, null) }.exceptionOrNull()
            main.post {
                b.btnScan.isEnabled = true
                if (err == null) {
                    Toast.makeText(this, "绑定成功：${Store.ownerName}", Toast.LENGTH_LONG).show()
                    if (!GuardService.running) openAccessibility()
                } else {
                    Toast.makeText(this, err.message ?: "绑定失败", Toast.LENGTH_LONG).show()
                }
                render()
            }
        }
    }

    private fun confirmUnbind() {
        // Shared by both the PIN path and the confirmation path so unbinding runs the same way in
        // each.
        val go = {
            Api.async {
                Api.unbind()
                main.post {
                    render()
                    Toast.makeText(this, "已解除绑定", Toast.LENGTH_SHORT).show()
                }
            }
        }
        if (Api.hasPin()) {
            Dialogs.pin(this, "解除绑定", "输入家长 PIN 后，这台设备和家长账号解绑，不再受管控", onOk = { go() })
        } else {
            MaterialAlertDialogBuilder(this).setTitle("解除绑定？")
                .setMessage("解绑后这台设备不再受管控，后台里的设备记录也会删除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("解绑") { _, _ -> go() }
                .show()
        }
    }

    /**
     * The toast reads Store.lastSyncError and falls back to a success message when it is empty.
     */
    private fun syncNow(toast: Boolean) {
        val after = {
            render()
            if (toast) Toast.makeText(this, Store.lastSyncError.ifEmpty { "已同步" }, Toast.LENGTH_SHORT).show()
        }
        // When the guard service exists the sync is delegated to it; otherwise a status is built
        // here with a predicate matching only this app's package.
        val svc = GuardService.instance
        if (svc != null) {
            svc.syncNow(after)
        } else {
            // 服务没在运行时由这里直接同步
            val st = Policy.status({ it == packageName }, accessibilityOn(), null)
            // Any sync failure is swallowed by runCatching, so after always runs and the screen
            // re-renders.
            Api.async { runCatching { Api.sync(this, st) }; main.post { after() } }
        }
    }

    // ---- 权限 ----

    private fun accessibilityOn(): Boolean {
        // Fast path while the service is running; otherwise the colon-separated
        // ENABLED_ACCESSIBILITY_SERVICES setting is searched case-insensitively for this service's
        // flattened component name, and a null setting means none are enabled.
        if (GuardService.running) return true
        val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        val me = ComponentName(this, GuardService::class.java).flattenToString()
        return enabled.split(':').any { it.equals(me, true) }
    }

    private fun openAccessibility() {
        MaterialAlertDialogBuilder(this)
            .setTitle("开启无障碍服务")
            .setMessage("在接下来的页面里找到「已下载的应用 / 已安装的服务」→「小锁」→ 打开。\n\n"
                + "如果开关是灰色的、点了提示「受限设置」：回到这里点「应用详情」，右上角 ⋮ →「允许受限制的设置」，再回来开启。")
            .setNegativeButton("应用详情") { _, _ -> openAppDetails() }
            .setPositiveButton("去开启") { _, _ ->
                runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            }
            .show()
    }

    /**
     * Wrapped in runCatching so a device without this settings screen does not crash.
     */
    private fun openAppDetails() =
        runCatching {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }

    private fun batteryOk(): Boolean =
        (getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)

    private fun requestBattery() {
        runCatching {
            // If the direct battery-optimization request cannot start, the app details screen is
            // opened instead.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }.onFailure { openAppDetails() }
    }

    /** 各厂商的自启动设置位置不同，按品牌给出设置步骤。 */
    private fun showAutostartHelp() {
        // Matching is by lowercase substring and the first matching branch wins, so "OnePlus"
        // becomes "oneplus" and gets the ColorOS steps.
        val brand = Build.MANUFACTURER.lowercase()
        val steps = when {
            listOf("oppo", "oneplus", "realme").any(brand::contains) ->
                "OPPO / 一加 / 真我（ColorOS）：\n\n" +
                "1. 设置 → 应用 → 应用管理 → 小锁 → 耗电管理：打开「允许完全后台行为」「允许自启动」「允许关联启动」\n" +
                "2. 打开最近任务，把小锁的卡片往下拉（或长按）→ 锁定\n" +
                "3. 设置 → 电池 → 更多设置：关闭「睡眠待机优化」"
            listOf("vivo", "iqoo").any(brand::contains) ->
                "vivo / iQOO（OriginOS）：\n\n" +
                "1. i管家 → 应用管理 → 权限管理 → 自启动：打开小锁\n" +
                "2. 设置 → 电池 → 后台耗电管理 → 小锁：选「允许后台高耗电」\n" +
                "3. 打开最近任务，把小锁的卡片往下拉 → 锁定"
            listOf("xiaomi", "redmi").any(brand::contains) ->
                "小米 / 红米（HyperOS / MIUI）：\n\n" +
                "1. 设置 → 应用设置 → 应用管理 → 小锁 → 自启动：打开\n" +
                "2. 同一页 → 省电策略：无限制\n" +
                "3. 最近任务里长按小锁卡片 → 锁定"
            listOf("huawei", "honor").any(brand::contains) ->
                "华为 / 荣耀：\n\n" +
                "1. 设置 → 应用和服务 → 应用启动管理 → 小锁：改为手动管理，三个开关全部打开\n" +
                "2. 最近任务里下拉小锁卡片 → 锁定"
            else ->
                "在系统设置里找到「小锁」：\n\n" +
                "1. 允许自启动 / 后台运行\n" +
                "2. 电池优化选择「不优化」或「无限制」\n" +
                "3. 在最近任务里锁定小锁"
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("允许小锁在后台运行")
            .setMessage(steps)
            .setNeutralButton("打开应用详情") { _, _ -> openAppDetails() }
            .setNegativeButton("关闭", null)
            .setPositiveButton("我已设置好") { _, _ ->
                Store.autostartDone = true
                render()
            }
            .show()
    }

    // ---- 渲染 ----

    private fun render() {
        val bound = Store.bound
        val acc = accessibilityOn()
        val paused = Store.config.optBoolean("paused")

        // The first true case wins: a bound device that is not locally disabled, with
        // accessibility off and paused by the parent, shows the accessibility warning, not the
        // paused state.
        val (title, dot) = when {
            !bound -> "还没绑定家长账号" to R.color.state_muted
            Store.localDisabled -> "已退出管控" to R.color.state_red
            !acc -> "无障碍服务没有开启" to R.color.state_red
            paused -> "家长暂停了管控" to R.color.state_orange
            Policy.unlocked() -> "临时放行中" to R.color.state_blue
            else -> "管控中" to R.color.state_green
        }
        b.stateTitle.text = title
        b.stateDot.backgroundTintList = ContextCompat.getColorStateList(this, dot)

        b.stateSub.text = if (!bound) {
            "扫描家长后台里的二维码完成绑定"
        } else buildString {
            val device = Store.deviceName.ifEmpty { "这台设备" }
            append(device)
            if (Store.ownerName.isNotEmpty()) append(" · 家长 ").append(Store.ownerName)
            append("\n")
            // A lastSyncAt of 0 means never synced; otherwise relative time is shown at minute
            // resolution.
            append(if (Store.lastSyncAt > 0)
                "上次同步 " + DateUtils.getRelativeTimeSpanString(Store.lastSyncAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
            else "还没同步过")
            if (Store.lastSyncError.isNotEmpty()) append(" · ").append(Store.lastSyncError)
            if (Policy.unlocked()) {
                append("\n放行到 ")
                // The unlock end time is turned into minutes since midnight in the stored zone
                // before formatting, so 18:30 becomes 1110.
                append(Policy.fmt(Policy.unlockedUntil().let { Store.zoned(it).let { d -> d.hour * 60 + d.minute } }))
            }
        }

        mark(b.checkBind, bound)
        mark(b.checkAccessibility, acc)
        mark(b.checkBattery, batteryOk())
        mark(b.checkAutostart, Store.autostartDone)

        b.btnScan.isVisible = !bound
        b.btnCode.isVisible = !bound
        b.bindDone.isVisible = bound
        b.bindDone.text = if (bound) "已绑定到 ${Store.ownerName}" else ""
        // Hidden after a local exit because the resume button already reopens accessibility setup.
        b.btnAccessibility.isVisible = !acc && !Store.localDisabled
        b.btnBattery.isVisible = !batteryOk()

        // 今日额度卡片
        b.todayCard.isVisible = bound
        if (bound) renderToday()

        b.btnExit.isVisible = bound && !Store.localDisabled
        b.btnResume.isVisible = bound && Store.localDisabled
        b.btnSync.isVisible = bound
        b.btnUnbind.isVisible = bound

        val la = Store.config.optJSONObject("latest_app")
        // Shown only when the advertised version_code is higher than the installed one; the label
        // is set even while hidden.
        b.btnUpdate.isVisible = la != null && la.optInt("version_code") > BuildConfig.VERSION_CODE
        b.btnUpdate.text = getString(R.string.update_to, la?.optString("version_name") ?: "")
    }

    /**
     * Green check for a completed step, muted dot for a pending one.
     */
    private fun mark(v: ImageView, ok: Boolean) {
        v.setImageResource(if (ok) R.drawable.ic_check else R.drawable.ic_dot)
        v.imageTintList = ContextCompat.getColorStateList(this, if (ok) R.color.state_green else R.color.state_muted)
    }

    /** 今日总用时和各条规则的用量。 */
    private fun renderToday() {
        val today = Store.today()
        val exempt = Dialogs.exemptOf(this)
        b.todayType.text = Policy.DAY_LABEL[Policy.dayType(today)] ?: ""

        // A null allowed total means no daily cap, so the total progress bar is hidden.
        val used = Policy.totalUsed(today, exempt)
        val allowed = Policy.totalAllowed(today, exempt)
        b.todayTotal.text = if (allowed == null) {
            "今天已用 ${fmtDuration(used)}（不限总时长）"
        } else {
            "今天已用 ${fmtDuration(used)}，还剩 ${fmtDuration(maxOf(0L, allowed - used))}"
        }
        b.todayProgress.isVisible = allowed != null
        // A zero cap shows 100; otherwise the percent is clamped, so 45 of 60 minutes gives 75 and
        // 90 of 60 gives 100, while remaining time is floored at 0.
        if (allowed != null) b.todayProgress.progress =
            if (allowed == 0L) 100 else ((used * 100) / allowed).toInt().coerceIn(0, 100)

        // Rows are rebuilt from scratch on every render, which happens every 5 seconds while
        // visible.
        b.ruleList.removeAllViews()
        val rules = Policy.ruleList()
        b.noRules.isVisible = rules.isEmpty()
        for (r in rules) {
            val row = ItemRuleBinding.inflate(LayoutInflater.from(this), b.ruleList, false)
            row.name.text = r.optString("name")
            val mode = r.optString("mode")
            val ruleUsed = Policy.ruleUsed(r, today)
            // Only "limit" rules ask for an allowance; modes other than always and block show used
            // time only.
            val ruleAllowed = if (mode == "limit") Policy.ruleAllowed(r, today) else null
            row.detail.text = when (mode) {
                "always" -> "随时可用"
                "block" -> "不能使用"
                else -> if (ruleAllowed == null) "已用 ${fmtDuration(ruleUsed)}"
                        else "还剩 ${fmtDuration(maxOf(0L, ruleAllowed - ruleUsed))}"
            }
            row.bar.isVisible = ruleAllowed != null
            if (ruleAllowed != null) row.bar.progress =
                if (ruleAllowed == 0L) 100 else ((ruleUsed * 100) / ruleAllowed).toInt().coerceIn(0, 100)
            b.ruleList.addView(row.root)
        }
    }

    companion object {
        /**
         * Kept in the companion and marked volatile so the PIN window outlives activity recreation
         * and is shared by every instance; gateOk passes when no PIN is set or less than 5 minutes
         * have passed since unlock.
         */
        @Volatile var unlockedAt = 0L
        /** 输入家长 PIN 后 5 分钟内不用再输。 */
        fun gateOk() = !Api.hasPin() || System.currentTimeMillis() - unlockedAt < 5 * 60_000
    }
}

package cn.weltevo.kidlock

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import androidx.core.view.isVisible
import cn.weltevo.kidlock.databinding.OverlayBlockBinding
import org.json.JSONObject

/** 守卫：跟着前台 App 按秒计时，约定不让用的就盖上遮挡层，管护眼休息，定时同步。 */
class GuardService : AccessibilityService() {
    companion object {
        /** 正在运行（已连上）的服务；没有时为 null */
        @Volatile var instance: GuardService? = null
            private set
        val running: Boolean get() = instance != null
        private const val SYNC_MS = 60_000L
    }

    private val main = Handler(Looper.getMainLooper())
    private var current: String? = null   // 前台 App；微信按页面拆成微信和视频号
    private var page: String? = null      // 微信当前页面的类名
    private var okPkg: String? = null     // 上次检查时放行的前台 App
    private var graceUntil = 0L
    private var overlay: OverlayBlockBinding? = null
    private var shown: Pair<String, Policy.Decision>? = null
    private var lastSync = 0L
    private val tick = object : Runnable { override fun run() { step(); main.postDelayed(this, 1000) } }

    // 输入法、通知栏这些浮在 App 上面的窗口不算换了 App
    private val passing by lazy {
        getSystemService(InputMethodManager::class.java).inputMethodList.map { it.packageName }.toSet() + "com.android.systemui"
    }
    // 本 App、桌面、电话、设置、输入法、系统界面都不花时间
    private val exempt by lazy {
        fun of(i: Intent) = packageManager.queryIntentActivities(i, 0).map { it.activityInfo.packageName }
        passing + of(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)) + of(Intent(Intent.ACTION_DIAL)) +
            of(Intent(Settings.ACTION_SETTINGS)) + listOf(packageName, "com.android.settings", "android")
    }

    fun isExempt(pkg: String): Boolean = pkg in exempt

    override fun onServiceConnected() { instance = this; main.post(tick) }
    override fun onInterrupt() {}
    override fun onDestroy() { main.removeCallbacks(tick); hideOverlay(); instance = null; super.onDestroy() }

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        if (e?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = e.packageName?.toString() ?: return
        val cls = e.className?.toString()
        // 自己的遮挡层、对话框不算；自己的页面算
        if (pkg in passing || (pkg == packageName && cls?.startsWith(pkg) != true)) return
        page = if (pkg == SubApps.WECHAT) cls?.takeIf { it.startsWith(pkg) } ?: page else null
        current = if (pkg == SubApps.WECHAT) SubApps.wechatAs(page) else pkg
        check()
    }

    private fun step() {
        val now = Store.now()
        Policy.eyeSettle(now)
        val pkg = current
        if (pkg != null && overlay == null && getSystemService(PowerManager::class.java).isInteractive) count(pkg, now)
        check()
        if (Store.bound && SystemClock.elapsedRealtime() - lastSync >= SYNC_MS) syncNow()
        Study.checkReminders(this)
        Study.checkReviewReminder(this)
        Study.maybeAutoOpen(this)
    }

    /** 亮屏时前台 App 用了一秒：记进当天用时、微信页面和护眼的连续用眼 */
    private fun count(pkg: String, now: Long) {
        if (isExempt(pkg)) return
        val day = Store.dayOf(now)
        Store.addUsage(pkg, day, 1)
        if (SubApps.base(pkg) == SubApps.WECHAT) page?.let { Store.addWechatPage(it, day, 1) }
        val eb = Policy.eyeBreak() ?: return
        if (!Policy.active() || Policy.unlocked(now) || Policy.eyeResting(now) || !Policy.eyeCounts(pkg, ::isExempt)) return
        // 这一秒之前的连续用眼；中间停下的时间按比例抵掉
        val before = Policy.eyeUsedAt(now - 1000)
        if (before == 0L) { Store.eyeFrom = now; Store.eyePaused = 0; Store.eyeApps = JSONObject() }
        else if (Store.eyeLastAt > 0) Store.eyePaused += maxOf(0, (now - Store.eyeLastAt) / 1000 - 1)
        Store.eyeSeconds = before + 1
        Store.eyeLastAt = now
        Store.eyeApps = Store.eyeApps.let { it.put(pkg, it.optLong(pkg) + 1) }
        // 延长期间(及待结算时)不另起休息，由 Policy.eyeSettle 结算
        if (Store.eyeSeconds >= eb.optInt("every") * 60L && Store.eyeExtendUntil <= now && !Store.eyeExtPending) {
            Store.breakUntil = now + eb.optInt("rest") * 60_000L
            Store.eyeResetAt = Store.breakUntil
            Store.eyeExtendCount = 0
            Store.eyeExtendUntil = 0
            Store.saveEyeRound(JSONObject().put("id", "$now").put("every", eb.optInt("every")).put("rest", eb.optInt("rest"))
                .put("used", Store.eyeSeconds).put("apps", Store.eyeApps).put("from", Store.eyeFrom)
                .put("paused", Store.eyePaused).put("rest_from", now).put("rest_until", Store.breakUntil))
        }
    }

    /** 问一遍约定：不让用就盖上；正在用的 App 到点时先给 graceMinutes 分钟 */
    private fun check() {
        val pkg = current ?: return hideOverlay()
        val now = Store.now()
        val d = if (Policy.unlocked(now)) Policy.Decision(true) else Policy.evaluate(pkg, ::isExempt)
        if (d.allowed) { okPkg = pkg; graceUntil = 0; return hideOverlay() }
        if (okPkg == pkg && d.kind != "eyeBreak") {
            if (graceUntil == 0L) graceUntil = now + Policy.rules().optInt("graceMinutes", 5) * 60_000L
            if (now < graceUntil) return
        }
        okPkg = null
        show(pkg, d)
    }

    private fun show(pkg: String, d: Policy.Decision) {
        val old = overlay
        if (old != null && shown == pkg to d) return eye(old, false)
        hideOverlay()
        val b = runCatching {
            OverlayBlockBinding.inflate(LayoutInflater.from(ContextThemeWrapper(this, R.style.Theme_KidLock_Block))).also {
                getSystemService(WindowManager::class.java).addView(it.root, WindowManager.LayoutParams(MATCH_PARENT, MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, 0, PixelFormat.TRANSLUCENT))
            }
        }.getOrElse { return block(pkg, d, null) }   // 盖不上就打开遮挡页
        overlay = b
        shown = pkg to d
        b.title.text = getString(R.string.block_title, SubApps.label(this, pkg))
        b.reason.text = d.reason
        b.next.isVisible = d.nextOpen != null
        b.next.text = getString(R.string.block_next, d.nextOpen ?: "")
        val resting = d.kind == "eyeBreak"
        b.mascot.setImageResource(if (resting) R.drawable.clock_sleepy else R.drawable.clock_worried)
        b.free.text = Dialogs.freeAppsText(this)
        b.home.setOnClickListener { hideOverlay(); performGlobalAction(GLOBAL_ACTION_HOME) }
        b.unlock.isVisible = Api.hasPin()
        b.parentHint.isVisible = b.unlock.isVisible
        b.unlock.setOnClickListener { hideOverlay(); block(pkg, d, "pin") }
        b.exit.setOnClickListener { hideOverlay(); block(pkg, d, "exit") }
        b.borrowCard.root.isVisible = d.canBorrow
        if (d.canBorrow) borrow(b)
        b.extend.isVisible = resting && d.canExtend
        b.extend.setOnClickListener { extend() }
        b.eyeCard.isVisible = resting
        if (resting) eye(b, true)
    }

    private fun block(pkg: String, d: Policy.Decision, action: String?) = startActivity(
        Intent(this, BlockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("label", SubApps.label(this, pkg)).putExtra("reason", d.reason)
            .putExtra("next", d.nextOpen).putExtra("action", action))

    /** 遮挡层上的借时间卡片：借到后同步，再重新问一遍约定 */
    private fun borrow(b: OverlayBlockBinding) {
        val card = b.borrowCard.root
        BorrowUi.bind(card, BorrowUi.info(::isExempt)) { m ->
            BorrowUi.status(card, "正在向存钱罐借 $m 分钟…", true)
            Api.async {
                val err = runCatching { Api.borrow(m); Api.sync(this, null) }.exceptionOrNull()
                main.post {
                    if (err == null) { hideOverlay(); check() }
                    else if (overlay === b) { borrow(b); BorrowUi.status(card, err.message ?: "没成功，检查一下网络") }
                }
            }
        }
    }

    /** 护眼休息的进度；apps 为 true 时连这一轮用在了哪些 App 一起填 */
    private fun eye(b: OverlayBlockBinding, apps: Boolean) {
        if (!b.eyeCard.isVisible) return
        val r = Policy.breakRound()
        val from = r?.optLong("rest_from") ?: (Store.breakUntil - (Policy.eyeBreak()?.optInt("rest") ?: 0) * 60_000L)
        val (pct, text) = EyeUi.restProgress(from, Store.breakUntil)
        b.eyeRestBar.setProgressCompat(pct, false)
        b.eyeRestPct.text = "${pct / 10}%"
        b.eyeRestText.text = text
        if (!apps) return
        val list = EyeUi.appsOf(r?.optJSONObject("apps"))
        b.eyeRoundBox.isVisible = r != null && list.isNotEmpty()
        if (r == null || list.isEmpty()) return
        val total = maxOf(r.optLong("used"), list.sumOf { it.second })
        b.eyeAppsTitle.text = "${EyeUi.dur(total)}用在了这些地方"
        EyeUi.fillApps(b.eyeApps, list, total)
        b.eyeFrom.text = EyeUi.fromText(r.optLong("from"), r.optLong("paused"), r.optInt("rest"), r.optInt("every"))
    }

    /** 护眼延长：再玩 rest 分钟，到点由 Policy.eyeSettle 结算要不要休息 */
    private fun extend() {
        val rest = (Policy.eyeBreak() ?: return).optInt("rest") * 60_000L
        if (!Policy.eyeCanExtend()) return
        val now = Store.now()
        val r = Policy.breakRound()
        Store.eyeExtendCount += 1
        Store.eyeExtFrom = now
        Store.eyeExtendUntil = now + rest
        Store.eyeExtPending = true
        Store.breakUntil = now + 2 * rest
        Store.eyeResetAt = Store.breakUntil
        r?.put("rest_until", Store.breakUntil)?.let(Store::saveEyeRound)
        hideOverlay()
        check()
    }

    fun hideOverlay() {
        overlay?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it.root) } }
        overlay = null
        shown = null
    }

    /** 本地放行 minutes 分钟（从现在或已有放行的末尾接着算） */
    fun localUnlock(minutes: Int) {
        Store.localUnlockUntil = maxOf(Store.now(), Store.localUnlockUntil) + minutes * 60_000L
        hideOverlay()
        syncNow()
    }

    /** 一键退出管控：无障碍开关不动，只停掉所有限制 */
    fun exitGuard() {
        Store.localDisabled = true
        hideOverlay()
        syncNow()
    }

    fun syncNow(after: (() -> Unit)? = null) {
        lastSync = SystemClock.elapsedRealtime()
        val st = Policy.status(::isExempt, true, current)
        Api.async { runCatching { Api.sync(this, st) }; after?.let { main.post(it) } }
    }
}

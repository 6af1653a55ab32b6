/*
 * Shows the child's home screen as two tabs: a native time page rebuilt by render(), and a
 * mistakes page loaded into a WebView. render() reads Store and Policy state and refills every
 * card in turn: hero, loan row, wallet, rule chips, eye break, requests, jars, free apps, today's
 * usage and promises. A main-thread Runnable reruns it every 5 seconds between onResume and
 * onPause, and most dialog callbacks also call it when they finish. The WebView gets a JavaScript
 * bridge and a chrome client that turns any file-chooser request into a camera capture. The
 * chooser, the permission request and the TakePicture result share fileCallback and photoUri.
 * Label, icon and launchability lookups are memoized per activity.
 */
package cn.weltevo.kidlock

import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import cn.weltevo.kidlock.databinding.ActivityMainBinding
import cn.weltevo.kidlock.databinding.ItemFreeAppBinding
import cn.weltevo.kidlock.databinding.ItemJarBinding
import cn.weltevo.kidlock.databinding.ItemPromiseBinding
import cn.weltevo.kidlock.databinding.ItemUsageBinding
import org.json.JSONObject
import java.io.File

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Main-looper handler for the refresh loop and for re-rendering after background sync, so view
     * updates run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Renders first and then queues itself again 5 s later; onResume starts the loop and onPause
     * removes the pending run, so it only ticks while the activity is in the foreground.
     */
    private val refresher = object : Runnable {
        override fun run() {
            render()
            main.postDelayed(this, 5_000)
        }
    }
    /**
     * These three caches are keyed by package name and live as long as the activity; entries are
     * never removed, so a package keeps the first label, icon or launchability result looked up
     * for it.
     */
    private val labelCache = HashMap<String, String>()
    private val iconCache = HashMap<String, Drawable>()
    private val launchCache = HashMap<String, Boolean>()
    /**
     * Together with mistakesLoadedAt, gates page reloads in showMistakesTab; the timestamp comes
     * from elapsedRealtime, so changes to the wall clock do not affect the 30-minute rule.
     */
    private var mistakesLoaded = false
    private var mistakesLoadedAt = 0L
    /**
     * Pending WebView file-chooser callback; each path that ends a capture attempt answers it and
     * sets it back to null, so a later chooser does not get a second answer.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set in launchMistakeCamera just before TakePicture is launched; it is returned to the page
     * only when the camera reports success.
     */
    private var photoUri: Uri? = null
    /**
     * Toggled by tapping the hero value; poolText reads it to choose between plain minutes and
     * hours-and-minutes.
     */
    private var showHours = false
    /**
     * TakePicture writes into the URI it was launched with and reports only success. On true the
     * page receives that single URI; on false it receives null, which the WebView treats as a
     * cancelled choice.
     */
    private val takePhoto = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok: Boolean ->
        // 无论拍没拍成都要回应网页的文件选择
        val cb = fileCallback ?: return@registerForActivityResult
        // Cleared before the page is answered, so a new chooser opened from inside the page's
        // handler starts from an empty slot.
        fileCallback = null
        cb.onReceiveValue(if (ok) photoUri?.let { arrayOf(it) } else null)
    }
    /**
     * Runs after the system camera-permission prompt; a grant continues straight to the capture
     * using the stored chooser callback.
     */
    private val askCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            launchMistakeCamera()
        } else {
            // On denial the pending chooser is answered with null so the page's file input is
            // released.
            fileCallback?.onReceiveValue(null)
            fileCallback = null
            Toast.makeText(this, "没有相机权限，拍不了照片", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Jar accent colours are picked by index modulo 4: the fifth jar (index 4) reuses the first
     * colour.
     */
    private val jarColors = listOf(R.color.jar_orange, R.color.jar_sky, R.color.jar_grape, R.color.jar_mint)

    /**
     * Order matters here: binding and padding come first, the nav listener is installed before the
     * tab is restored, and the WebView is configured before any tab switch can load it.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        fitWidth()
        // Set before the listener is attached, so this initial selection does not run showTimeTab.
        binding.bottomNav.selectedItemId = R.id.nav_time
        // Returning true accepts the new tab. Returning false keeps the bar on the previous item,
        // which is what happens for the mistakes tab on an unbound device.
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_time -> { showTimeTab(); true }
                R.id.nav_mistakes -> {
                    if (Store.bound) { showMistakesTab(); true }
                    else {
                        Toast.makeText(
                            this, "", Toast.LENGTH_SHORT
                        ).show()
                        false
                    }
                }
                else -> false
            }
        }
        // Must run before the restore below, because restoring selects the mistakes tab, which
        // loads the page into this WebView.
        setupMistakesWeb()
        // 重建后恢复到题库页
        if (b != null && b.getBoolean("mistakes") && Store.bound) {
            // Setting the item now fires the listener, which calls showMistakesTab and so loads
            // the page.
            binding.bottomNav.selectedItemId = R.id.nav_mistakes
        }
        // 返回键：先退网页，退不动再回「时间」，最后才交给系统
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    binding.mistakesWeb.visibility == View.VISIBLE && binding.mistakesWeb.canGoBack() ->
                        binding.mistakesWeb.goBack()
                    // With no page history left, selecting the time tab hides the WebView through
                    // the nav listener.
                    binding.mistakesWeb.visibility == View.VISIBLE -> binding.bottomNav.selectedItemId = R.id.nav_time
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
                }
            }
        })

        // Both buttons go through the PIN gate in openParent.
        binding.btnParent.setOnClickListener { openParent() }
        binding.btnSetup.setOnClickListener { openParent() }
        binding.btnLink.setOnClickListener { Dialogs.linkCode(this) }
        binding.btnExchange.setOnClickListener {
            // With a market configured, the market screen opens; otherwise the plain
            // time-for-money exchange opens and re-renders when done.
            if (MarketUi.market() != null) MarketUi.open(this) else MoneyUi.exchange(this) { render() }
        }
        binding.btnWithdraw.setOnClickListener { MoneyUi.withdraw(this) { render() } }
        binding.btnWithdrawalConfirm.setOnClickListener { MoneyUi.finish(this, true) { render() } }
        binding.btnWithdrawalCancel.setOnClickListener { MoneyUi.finish(this, false) { render() } }
        binding.btnRequest.setOnClickListener { TimeRequestUi.open(this) { render() } }

        // On API 33 and above, notification permission is requested on every onCreate while it is
        // not yet granted; this class does not inspect the result.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 11)
        // Also runs for the intent that created the activity, so a link that cold-starts the app
        // still reaches ParentActivity.
        forwardLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links delivered to an existing instance are forwarded the same way as at launch.
        forwardLink(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate under the same key to reopen the mistakes tab after recreation.
        outState.putBoolean("mistakes", binding.mistakesWeb.visibility == View.VISIBLE)
    }

    /**
     * Any intent carrying a data URI is handed unchanged to ParentActivity; intents without data
     * do nothing.
     */
    private fun forwardLink(i: Intent?) {
        val u = i?.data ?: return
        startActivity(Intent(this, ParentActivity::class.java).setData(u))
    }

    private fun openParent() {
        // When the gate is closed, the PIN dialog runs first; its success callback records the
        // unlock moment in ParentActivity.unlockedAt before opening the screen.
        if (!ParentActivity.gateOk()) {
            Dialogs.pin(this, "", "") {
                ParentActivity.unlockedAt = System.currentTimeMillis()
                startActivity(Intent(this, ParentActivity::class.java))
            }
            return
        }
        startActivity(Intent(this, ParentActivity::class.java))
    }

    /**
     * Each resume resumes any pending update install, checks for updates, restarts the refresh
     * loop and triggers a sync.
     */
    override fun onResume() {
        super.onResume()
        ApkUpdater.resumeInstall(this)
        ApkUpdater.checkOnLaunch(this) { renderUpdate() }
        // Posting rather than calling render keeps the first paint on the handler queue; the
        // Runnable then keeps itself going every 5 s.
        main.post(refresher)
        // Snaps.kick runs only on bound devices.
        if (Store.bound) Snaps.kick(this)
        // 回到题库页时让网页自己重新拉数据
        if (mistakesLoaded && binding.mistakesWeb.visibility == View.VISIBLE)
            binding.mistakesWeb.evaluateJavascript(
                "document.dispatchEvent(new Event('visibilitychange'))", null
            )
        // 回前台同步一次：守卫在跑就交给它，否则自己拉
        if (Store.bound) {
            val guard = GuardService.instance
            if (guard != null) guard.syncNow { render() }
            else Api.async { runCatching { Api.sync(this, null) }; main.post { render() } }
        }
    }

    /**
     * Stops the 5-second loop while the activity is not in the foreground.
     */
    override fun onPause() { super.onPause(); main.removeCallbacks(refresher) }

    // ── 题库页 ──

    private fun showTimeTab() {
        binding.timePage.visibility = View.VISIBLE
        // The WebView is only hidden, not unloaded, so coming back keeps its page and history
        // unless the 30-minute rule reloads it.
        binding.mistakesWeb.visibility = View.GONE
    }

    private fun showMistakesTab() {
        binding.timePage.visibility = View.GONE
        binding.mistakesWeb.visibility = View.VISIBLE
        // 首次进入或距上次加载超过 30 分钟才重新加载
        val now = SystemClock.elapsedRealtime()
        // The limit is 30 × 60,000 = 1,800,000 ms. For example, loaded at elapsed 10,000,000 and
        // shown again at 11,900,000: the gap is 1,900,000, so the page reloads.
        if (!mistakesLoaded || now - mistakesLoadedAt > 30 * 60_000L) {
            mistakesLoaded = true
            mistakesLoadedAt = now
            binding.mistakesWeb.loadUrl(Study.pageUrl("/kid/mistakes.html"))
        }
    }

    private fun setupMistakesWeb() {
        // JavaScript and DOM storage are on for the page; local file access is off.
        binding.mistakesWeb.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
        }
        // Exposes MistakesBridge to page scripts as the global object KidLock; onDestroy removes
        // it under the same name.
        binding.mistakesWeb.addJavascriptInterface(MistakesBridge(), "KidLock")
        binding.mistakesWeb.webViewClient = object : WebViewClient() {
            // 同站链接留在 WebView 里，站外的交给系统打开
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                // Links on the same host as Store.server return false so the WebView loads them
                // itself.
                if (r.url.host == Uri.parse(Store.server).host) return false
                // Other hosts go to whichever app handles ACTION_VIEW; runCatching absorbs the
                // failure when none exists. Returning true means the WebView never navigates
                // off-site.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, r.url)) }
                return true
            }
        }
        // 网页的文件选择改为直接拍照
        binding.mistakesWeb.webChromeClient = object : WebChromeClient() {
            // The chooser parameters (accepted types, capture hint) are ignored: every request
            // becomes a camera capture. Returning true tells the WebView this client now owns cb.
            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>,
                p: WebChromeClient.FileChooserParams
            ): Boolean {
                // 先回应上一次还没结束的选择
                fileCallback?.onReceiveValue(null)
                fileCallback = cb
                // If permission is already granted, the camera opens directly; otherwise askCamera
                // continues after the prompt.
                if (ContextCompat.checkSelfPermission(this@MainActivity, android.Manifest.permission.CAMERA) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    launchMistakeCamera()
                } else {
                    askCamera.launch(android.Manifest.permission.CAMERA)
                }
                return true
            }
        }
    }

    private fun launchMistakeCamera() {
        // Photos go under cacheDir/photos, created on demand; the one-hour cleanup removes files
        // whose lastModified is more than 3,600,000 ms old.
        val dir = File(cacheDir, "photos").apply { mkdirs() }
        // 清掉一小时前留下的旧照片
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 3_600_000 }
            ?.forEach { it.delete() }
        // Naming files by the current millisecond gives each capture its own file.
        val file = File(dir, "${System.currentTimeMillis()}.jpg")
        // FileProvider maps the file to a content URI the camera app can write to; the authority
        // and a path covering cache/photos must match a FileProvider declared for this app, or
        // this call throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        photoUri = uri
        // runCatching covers the case where launching the capture throws, for example when no
        // camera app can take the request; the chooser is then answered with null.
        val started = runCatching { takePhoto.launch(uri) }
        if (started.isFailure) {
            fileCallback?.onReceiveValue(null); fileCallback = null
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        // The bridge is removed and the WebView destroyed before super.onDestroy, while the
        // binding's view still exists.
        binding.mistakesWeb.removeJavascriptInterface("KidLock")
        binding.mistakesWeb.destroy()
        super.onDestroy()
    }

    /** 题库网页调用的桥接。 */
    inner class MistakesBridge {
        @JavascriptInterface
        fun snap(subjectId: String) = runOnUiThread {
            // A subject id that is not an integer is passed on as 0.
            SnapActivity.open(this@MainActivity, subjectId.toIntOrNull() ?: 0)
        }
        @JavascriptInterface
        fun snapPending(): String = Snaps.pending(this@MainActivity).toString()

        @JavascriptInterface
        fun snapDrop(uuid: String) {
            Snaps.drop(this@MainActivity, uuid)
        }

        @JavascriptInterface
        fun close() = runOnUiThread { binding.bottomNav.selectedItemId = R.id.nav_time }
    }

    /**
     * Called on the UI thread from the refresh loop and from callbacks. Each call rebuilds the
     * screen from Store and Policy, replacing dynamic lists and click listeners rather than adding
     * to them.
     */
    private fun render() {
        // ── 问候 + 顶栏 ──
        val now = Store.zoned()
        // The greeting is chosen by hour bands 5–10, 11–12 and 13–17; every other hour falls to
        // the last branch.
        binding.greeting.text = when (now.hour) {
            in 5..10 -> ""; in 11..12 -> ""
            in 13..17 -> ""; else -> ""
        }
        // DayOfWeek values run 1 (Monday) to 7, so value − 1 indexes the seven-character weekday
        // string from 0 to 6.
        binding.dateLine.text = "${now.monthValue}${now.dayOfMonth}${"一二三四五六日"[now.dayOfWeek.value - 1]}"

        renderUpdate()

        // ── 状态卡 ──
        data class Setup(val title: String, val sub: String, val mascot: Int)
        // An unbound device gets the welcome card. A bound device whose local limits are disabled,
        // or whose accessibility service is off, gets the sleepy card. Otherwise the card is
        // hidden.
        val setup = when {
            !Store.bound -> Setup("欢迎来到时光存钱罐！", "请爸爸妈妈帮忙设置一下，\n我们就可以开始存时间啦", R.drawable.logo_full)
            Store.localDisabled || !serviceOn() -> Setup("小闹钟睡着了", "", R.drawable.clock_sleepy)
            else -> null
        }
        binding.setupCard.visibility = if (setup != null) View.VISIBLE else View.GONE
        if (setup != null) {
            binding.setupTitle.text = setup.title; binding.setupText.text = setup.sub
            binding.setupMascot.setImageResource(setup.mascot)
        }
        binding.content.visibility = if (Store.bound) View.VISIBLE else View.GONE
        binding.btnLink.visibility = if (Store.bound) View.VISIBLE else View.GONE
        // Everything below assumes a bound device; unbound devices see only the setup card.
        if (!Store.bound) return

        binding.planCard.visibility = View.GONE

        // ── 英雄卡 ──
        val today = Store.today()
        val dtype = Policy.dayType(today)
        val exempt = { p: String -> isExempt(p) }
        val used = Policy.totalUsed(today, exempt)
        val total = Policy.totalAllowed(today, exempt)
        val bedtime = Policy.bedtimeEnd()
        // Time is running when the policy is inactive or a parent unlock is in effect.
        val running = !Policy.active() || Policy.unlocked()
        // Remaining pool in seconds, clamped at 0; null means today has no overall total.
        val pool = total?.let { maxOf(0L, it - used) }
        val cap = Policy.maxUseOf(today)
        val capLeftSec = Policy.capLeftSeconds(today, exempt)
        val carry = Policy.carryFor(today, exempt)
        // Branch order sets priority: parent unlock, then an eye rest that is pausing play,
        // bedtime, cap-only days, days with no limits at all, a cap tighter than the pool, and
        // finally the plain pool.
        when {
            running && Policy.unlocked() -> {
                val u = Store.zoned(Policy.unlockedUntil())
                hero(R.drawable.clock_happy, R.drawable.hero_bg_free, "爸爸妈妈送的自由时间",
                     "", Policy.fmt(u.hour * 60 + u.minute))
            }
            !running && Policy.eyeResting() -> {
                // Minutes left are rounded up, with a minimum of 1: 61,000 ms left gives (61,000 +
                // 59,999) / 60,000 = 2.
                val m = maxOf(1L, (Store.breakUntil - Store.now() + 59_999) / 60_000)
                hero(R.drawable.clock_sleepy, R.drawable.hero_bg_night,
                     "", "$m",
                     "${Policy.fmt(Store.zoned(Store.breakUntil).let { it.hour * 60 + it.minute + 1 })} 以后再玩，去看看远处吧",
                     progress = eyeRestPct())
            }
            bedtime != null -> hero(R.drawable.clock_sleepy, R.drawable.hero_bg_night,
                "现在是休息时间", pool?.let { poolText(it) } ?: "",
                "$bedtime 见，眼睛也要休息哦")
            // No daily total but an active cap: the hero shows the cap's remaining seconds, with
            // the low background below 600 s.
            total == null && capLeftSec != null -> hero(
                if (capLeftSec == 0L) R.drawable.clock_sleepy else R.drawable.clock_happy,
                if (capLeftSec < 600) R.drawable.hero_bg_low else R.drawable.hero_bg_day,
                "", poolText(capLeftSec),
                if (capLeftSec == 0L) "${cap} 分钟，用完啦，明天再玩" else "$cap")
            total == null -> hero(R.drawable.clock_happy, R.drawable.hero_bg_day,
                "今天已经用了", fmtShort(used), "今天没有总时长约定，自己安排好哦")
            // 封顶比池子先用完时，显示封顶剩余
            capLeftSec != null && pool != null && capLeftSec < pool -> {
                val happy = capLeftSec >= 600
                hero(if (capLeftSec == 0L) R.drawable.clock_sleepy else
                        if (happy) R.drawable.clock_happy else R.drawable.clock_worried,
                     if (happy) R.drawable.hero_bg_day else R.drawable.hero_bg_low,
                     "", poolText(capLeftSec),
                     if (capLeftSec == 0L) "${cap} 分钟，用完啦。池子里还有 ${pool / 60} 分钟，留到明天"
                     else "${cap} 分钟 · 池子里一共 ${pool / 60}",
                     progress = ((capLeftSec * 1000) / maxOf(1L, cap!! * 60)).toInt().coerceIn(0, 1000))
            }
            else -> {
                // Only days with a total reach this branch, so pool is non-null. A zero total
                // counts as fully used. With a total of 7,200 s and 1,800 s used, frac is 0.25 and
                // the bar shows 750.
                val frac = if (total == 0L) 1.0 else used.toDouble() / total
                val empty = pool != null && pool == 0L
                val (img, bg) = when {
                    empty -> R.drawable.clock_sleepy to R.drawable.hero_bg_low
                    // Under 600 s (ten minutes) left, the worried mascot and the low background
                    // are shown.
                    pool != null && pool < 600 -> R.drawable.clock_worried to R.drawable.hero_bg_low
                    else -> R.drawable.clock_happy to R.drawable.hero_bg_day
                }
                hero(img, bg, "", poolText(pool!!),
                     when { empty -> "今天的用完啦，明天会存进新的时间"
                            else -> "没用完的，留到明天继续用" },
                     progress = ((1 - frac) * 1000).toInt().coerceIn(0, 1000))
            }
        }
        // The listener is reinstalled on every render; a tap flips showHours and repaints at once.
        binding.heroValue.setOnClickListener { showHours = !showHours; render() }

        // The carried-over minutes note appears only on days with a total and a positive carry.
        binding.carryNote.visibility = if (total != null && carry > 0) View.VISIBLE else View.GONE
        binding.carryNote.text = "$carry 分钟是之前攒下的"
        // 奖励只在发出的那天显示
        binding.rewardNote.visibility =
            if (Store.lastRewardDay == today && Store.lastReward.isNotEmpty()) View.VISIBLE else View.GONE
        binding.rewardNote.text = Store.lastReward

        // 借和还：只在当天有总额时显示
        val owed = Policy.owedMinutes()
        val borrowMax = Policy.borrowAvailable(today, exempt)
        val canRepay = Policy.repayAvailable(today, exempt) > 0
        binding.loanRow.visibility =
            if (total != null && (Policy.borrowLimit() > 0 || owed > 0)) View.VISIBLE else View.GONE
        binding.owedValue.text = if (owed > 0) "$owed" else ""
        binding.availValue.text = "$borrowMax"
        binding.btnRepay.visibility = if (owed > 0) View.VISIBLE else View.GONE
        // When nothing can be repaid yet, the repay button stays visible while owing but is
        // disabled and half-transparent.
        binding.btnRepay.isEnabled = canRepay
        binding.btnRepay.alpha = if (canRepay) 1f else 0.5f
        binding.btnRepay.setOnClickListener { Dialogs.repay(this) { render() } }
        // Borrowing is hidden during bedtime and during a parent unlock, even when there is
        // allowance left to borrow.
        binding.btnBorrow.visibility = if (borrowMax > 0 && bedtime == null && !Policy.unlocked()) View.VISIBLE else View.GONE
        binding.btnBorrow.setOnClickListener { Dialogs.borrow(this) { render() } }

        // ── 零花钱 ──
        val wallet = Store.config.optJSONObject("wallet") ?: JSONObject()
        val pending = wallet.optJSONObject("pending")
        binding.walletCard.visibility = if (wallet.optBoolean("enabled") ||
            wallet.optInt("balance_fen") > 0 || pending != null) View.VISIBLE else View.GONE
        binding.walletValue.text = MarketUi.yuan(wallet.optInt("balance_fen"))
        // Builds the grant line from last_grant: its amount plus its trimmed note, when the note
        // is not blank.
        val announceWallet = { last: JSONObject ->
            val note = last.optString("note").trim()
            "🎁 爸爸妈妈给你加了 ${MarketUi.yuan(last.optInt("amount_fen"))}" +
                if (note.isNotEmpty()) note else ""
        }
        val walletLast = wallet.optJSONObject("last_grant")?.let(announceWallet)
        val market = MarketUi.market()
        // The rate line falls back through three sources: the market card line, then the exchange
        // rate (6 minutes per yuan when unset), then a generic line.
        val walletLine = if (market != null) MarketUi.cardLine(market)
            else if (wallet.optBoolean("enabled"))
                "${wallet.optInt("minutes_per_yuan", 6)} 分钟 · 换成钱后不能换回时间"
            else "爸爸妈妈给的零花钱都在这里"
        // listOfNotNull drops the grant line when there was no grant, leaving only the rate line.
        binding.walletRate.text = listOfNotNull(walletLast, walletLine).joinToString("\n")
        val maxExchange = wallet.optInt("max_exchange_yuan")
        binding.btnExchange.visibility = if (wallet.optBoolean("enabled")) View.VISIBLE else View.GONE
        binding.btnExchange.text = if (market != null) "" else ""
        // Exchange needs either a market or a positive max_exchange_yuan; otherwise the button
        // stays visible but is dimmed and disabled.
        val canExchange = market != null || maxExchange > 0
        binding.btnExchange.isEnabled = canExchange
        binding.btnExchange.alpha = if (canExchange) 1f else 0.45f
        // Withdrawal needs at least 100 fen (one yuan) and no withdrawal already pending.
        binding.btnWithdraw.isEnabled = wallet.optInt("balance_fen") >= 100 && wallet.optJSONObject("pending") == null
        binding.btnWithdraw.alpha = if (binding.btnWithdraw.isEnabled) 1f else 0.45f
        binding.withdrawalRow.visibility = if (pending != null) View.VISIBLE else View.GONE
        binding.withdrawalText.text = pending?.let {
            "${MarketUi.yuan(it.optInt("amount_fen"))}，线下收到钱后请确认"
        } ?: ""

        // ── 规则提示 ──
        binding.chipDay.text = Policy.DAY_LABEL[dtype] ?: ""
        // 找跨夜的休息时段（开始晚于结束）
        val overnight = Policy.blocksText(dtype).firstOrNull { b ->
            b.substringBefore('–') > b.substringAfter('–')
        }
        binding.chipRest.visibility = if (overnight != null) View.VISIBLE else View.GONE
        binding.chipRest.text = "${overnight?.substringBefore('–')}"

        // The eye card receives the running flag as paused, so it is hidden while limits are
        // inactive or unlocked.
        renderEye(running)
        // Without a daily total, the request card appears only when there are requests to list.
        renderRequests(total != null)
        renderJars(today)
        renderFree()
        renderUsage(today)
        renderPromise()
    }

    // ── 更新卡 ──

    private fun renderUpdate() {
        // A non-null value is the available update's JSON. With nothing available, only the footer
        // changes and the card is hidden.
        val upd = ApkUpdater.available()
        binding.versionFooter.text = "" + (upd?.let { " · 可以更新到 ${it.optString("version_name")}" } ?: " · 已是最新版本")
        binding.updateCard.visibility = if (upd != null) View.VISIBLE else View.GONE
        if (upd == null) return
        val progress = ApkUpdater.progress
        val ready = ApkUpdater.readyToInstall()
        binding.updateTitle.text = "" + upd.optString("version_name")
        // Status text is checked in order: ready to install, downloading (a negative progress
        // means still preparing), last error, idle.
        binding.updateSub.text = when {
            ready -> "下载好了，点「安装」，在系统界面里点「安装」或「更新」"
            progress != null ->
                (if (progress < 0) "正在后台准备下载…" else "正在后台下载 $progress") +
                    "可以接着用，下载好了会提醒你安装"
            ApkUpdater.lastError != null -> "${ApkUpdater.lastError}，可以再点一次「更新」"
            else -> "你现在是 ${BuildConfig.VERSION_NAME}。点「更新」自己就能装，时间不会变；不更新也能照常用"
        }
        binding.updateBar.visibility = if (progress != null && !ready) View.VISIBLE else View.GONE
        // Only non-negative progress values reach the bar; the preparing state just shows it.
        if (progress != null && progress >= 0) binding.updateBar.setProgressCompat(progress, true)
        binding.btnUpdate.text = if (ready) "" else ""
        // The button stays enabled when the download is ready or when none is running, so taps
        // cannot start a second download mid-way.
        binding.btnUpdate.isEnabled = ready || progress == null
        binding.btnUpdate.setOnClickListener {
            // start takes a callback for later progress updates; the immediate renderUpdate
            // reflects the state it switched to.
            ApkUpdater.start(this) { renderUpdate() }
            renderUpdate()
        }
    }

    /** 护眼休息的进度（0–1000）。 */
    private fun eyeRestPct(): Int {
        // The rest window is taken to start rest-minutes before breakUntil: a 5-minute rest ending
        // at T spans T − 300,000 ms to T. Only the 0–1000 progress from the pair is used.
        return EyeUi.restProgress(Store.breakUntil - eyeRestMinutes() * 60_000L,
            Store.breakUntil).first
    }

    /** 本轮休息的分钟数；取不到就用当前护眼设置。 */
    private fun eyeRestMinutes(): Int {
        // Falls back through three values: a positive rest from the current round, then the
        // configured rest, then 0.
        val r = eyeRoundNow()?.optInt("rest")?.takeIf { it > 0 }
        return r ?: Policy.eyeBreak()?.optInt("rest") ?: 0
    }

    /** 正在休息、且记录的结束时刻与当前休息对得上时，返回这一轮的统计。 */
    private fun eyeRoundNow(now: Long = Store.now()): JSONObject? {
        // Returns null as soon as breakUntil has passed; otherwise it defers entirely to
        // Policy.breakRound().
        if (Store.breakUntil <= now) return null
        return Policy.breakRound()
    }

    private fun renderEye(paused: Boolean) {
        val eye = Policy.eyeBreak()
        binding.eyeCard.visibility = if (eye != null && !paused) View.VISIBLE else View.GONE
        if (eye == null || paused) return
        val now = Store.now()
        // eyeSettle runs before any eye counter is read, so the values below all use the same now.
        Policy.eyeSettle(now)
        val em = eye.optInt("every")
        val rm = eye.optInt("rest")
        val rnd = eyeRoundNow(now)
        when {
            Policy.eyeResting(now) -> {
                // restProgress returns a 0–1000 progress and a text; the percent shown is pct /
                // 10, so 735 shows 73%.
                val (pct, t) = EyeUi.restProgress(
                    Store.breakUntil - eyeRestMinutes() * 60_000L, Store.breakUntil, now)
                binding.eyeTitle.text = ""
                binding.eyeValue.text = "${pct / 10}%"
                binding.eyeValue.setTextColor(getColor(R.color.state_blue))
                renderEyeBarColor(R.color.state_blue)
                binding.eyeBar.setProgressCompat(pct, false)
                binding.eyeHint.text = "${t}${Policy.fmt(Store.zoned(Store.breakUntil).let { it.hour * 60 + it.minute + 1 })}"
                showEyeRound(rnd, "")
            }
            // An extension is running: a countdown in orange, with a bar filling over the
            // extension span.
            Store.eyeExtendUntil > now -> {
                // 延长开始的时刻：取最后一段记录的起点，不合理就用现在
                val from = rnd?.optJSONArray("")?.let { it.optJSONArray(it.length() - 1) }
                    ?.optLong(0)?.takeIf { it in 1..now } ?: now
                // span is at least 1 ms, so the division below cannot hit zero.
                val span = maxOf(1L, Store.eyeExtendUntil - from)
                binding.eyeTitle.text = ""
                // Minutes left are rounded up, as in the rest countdown.
                binding.eyeValue.text = "${(Store.eyeExtendUntil - now + 59_999) / 60_000}"
                binding.eyeValue.setTextColor(getColor(R.color.state_orange))
                renderEyeBarColor(R.color.state_orange)
                // Elapsed share of the extension: starting 10:00, ending 10:10, now 10:04 gives
                // 400.
                binding.eyeBar.setProgressCompat(
                    (((now - from) * 1000) / span).toInt().coerceIn(0, 1000), false)
                binding.eyeHint.text = "${EyeUi.hm(Store.eyeExtendUntil)}${rm} 分钟，" +
                    "看看远处。中间关屏、回桌面也算休息，休息够了就不用再休息"
                showEyeRound(rnd, "")
            }
            else -> {
                // Ordinary counting: used and resting are seconds, while em and rm are minutes.
                val used = Policy.eyeUsedNow(now)
                val resting = Policy.eyeIdleNow(now)
                val useLeft = maxOf(0L, em * 60L - used)
                binding.eyeTitle.text = ""
                binding.eyeValue.text = "${used / 60} / $em"
                // Turns red when 300 s or less of use is left after some use: with em = 40 (2,400
                // s) and 2,200 s used, 200 s remain, so the card is red and the bar shows 1000 ×
                // 2,200 / 2,400 = 916.
                val warn = useLeft <= 300 && used > 0
                binding.eyeValue.setTextColor(getColor(if (warn) R.color.state_red else R.color.accent))
                renderEyeBarColor(if (warn) R.color.state_red else R.color.accent)
                binding.eyeBar.setProgressCompat(
                    ((1000 * used) / maxOf(1L, em * 60L)).toInt().coerceIn(0, 1000), false)
                binding.eyeHint.text = when {
                    // narrow (below 600 dp) picks the shorter hint texts.
                    used == 0L && narrow -> "$em$rm"
                    used == 0L -> "玩游戏、看视频就开始算，用满 $em$rm"
                    resting >= 60L -> {
                        // deduct is rest seconds owed in proportion to use (rm × used / em). With
                        // rm 5, em 40 and 1,200 s used, deduct is 150, shown as (150 + 59) / 60 =
                        // 3 minutes, with a minimum of 1.
                        val deduct = rm * used / maxOf(1, em)
                        "${resting / 60} 分钟，抵掉了 ${EyeUi.dur(maxOf(0L, Store.eyeSeconds - used))}" +
                            "${maxOf(1L, (deduct + 59) / 60)}"
                    }
                    narrow -> "${EyeUi.dur(useLeft)}$rm"
                    else -> "${EyeUi.dur(useLeft)}$rm"
                }
                // 这一轮用眼花在了哪些应用上
                val apps = Policy.eyeAppsNow(now)
                // The per-app list appears only after some use, and only when there are per-app
                // figures.
                val showApps = used > 0 && apps.isNotEmpty()
                binding.eyeAppsTitle.visibility = if (showApps) View.VISIBLE else View.GONE
                binding.eyeApps.visibility = if (showApps) View.VISIBLE else View.GONE
                binding.eyeFrom.visibility = if (showApps) View.VISIBLE else View.GONE
                if (showApps) {
                    // 总数不小于各应用之和
                    val total = maxOf(used, apps.sumOf { it.second })
                    binding.eyeAppsTitle.text = "${EyeUi.dur(total)}用在了这些地方"
                    EyeUi.fillApps(binding.eyeApps, apps, total)
                    binding.eyeFrom.text = EyeUi.fromText(
                        Store.eyeFrom, Store.eyePaused, rm, em)
                }
            }
        }
    }

    private fun renderEyeBarColor(resId: Int) {
        binding.eyeBar.setIndicatorColor(getColor(resId))
    }

    /** 显示一轮护眼统计：这一轮用在了哪些应用上。 */
    private fun showEyeRound(r: JSONObject?, resting: String) {
        // Hides the three per-app views when there is no round or it has no apps. Past the early
        // return r is non-null, because show requires it.
        val apps = EyeUi.appsOf(r?.optJSONObject("apps"))
        val show = r != null && apps.isNotEmpty()
        binding.eyeAppsTitle.visibility = if (show) View.VISIBLE else View.GONE
        binding.eyeApps.visibility = if (show) View.VISIBLE else View.GONE
        binding.eyeFrom.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        val used = r!!.optLong("used")
        val total = maxOf(used, apps.sumOf { it.second })
        binding.eyeAppsTitle.text = "$resting${EyeUi.dur(total)}用在了这些地方"
        EyeUi.fillApps(binding.eyeApps, apps, total)
        binding.eyeFrom.text = EyeUi.fromText(r.optLong("from"), r.optLong("paused"),
            r.optInt("rest"), r.optInt("every"))
    }

    /** 补时间申请：最多列 3 条。 */
    private fun renderRequests(hasBudget: Boolean) {
        // pendingCount is checked against MAX_PENDING separately from the three listed rows, so
        // the cap covers requests that are not shown.
        val reqs = TimeRequestUi.list().take(3)
        // The card hides only when there is no daily total and nothing to list.
        binding.requestCard.visibility = if (!hasBudget && reqs.isEmpty()) View.GONE else View.VISIBLE
        val capped = TimeRequestUi.pendingCount() >= TimeRequestUi.MAX_PENDING
        binding.btnRequest.isEnabled = !capped
        binding.btnRequest.alpha = if (capped) 0.45f else 1f
        binding.requestList.visibility = if (reqs.isEmpty()) View.GONE else View.VISIBLE
        // The list is rebuilt from scratch on every render, so rows never accumulate across
        // refreshes.
        binding.requestList.removeAllViews()
        for (r in reqs) {
            val (title, sub) = TimeRequestUi.lines(this, r)
            binding.requestList.addView(LinearLayout(this).apply {
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, dp(12), 0, 0)
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        text = title; textSize = 14f; setTextColor(getColor(R.color.text))
                    })
                    addView(TextView(context).apply {
                        text = sub; textSize = 12f; setTextColor(getColor(R.color.text2))
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Only pending requests get a cancel label; tapping it cancels the request and
                // re-renders.
                if (r.optString("status") == "pending") addView(TextView(context).apply {
                    text = ""; textSize = 13f; setPadding(dp(12), dp(6), 0, dp(6))
                    setTextColor(getColor(R.color.accent))
                    setOnClickListener { TimeRequestUi.cancel(this@MainActivity, r) { render() } }
                })
            })
        }
    }

    /**
     * progress is on a 0–1000 scale; passing null hides the bar.
     */
    private fun hero(img: Int, bg: Int, label: String, value: String, sub: String, progress: Int? = null) {
        binding.mascot.setImageResource(img)
        binding.hero.setBackgroundResource(bg)
        binding.heroLabel.text = label
        binding.heroValue.text = value
        binding.heroSub.text = sub
        binding.heroBar.visibility = if (progress != null) View.VISIBLE else View.GONE
        if (progress != null) binding.heroBar.setProgressCompat(progress, false)
    }

    // ── 罐子：有时限的规则 ──

    private fun renderJars(day: String) {
        binding.jars.removeAllViews()
        // Only rules in limit mode appear as jars; block-mode rules are listed under promises
        // instead.
        val jars = Policy.ruleList().filter { it.optString("mode") == "limit" }
        binding.jarsTitle.visibility = if (jars.isNotEmpty()) View.VISIBLE else View.GONE
        val now = Store.zoned()
        val minutes = now.hour * 60 + now.minute
        for ((idx, r) in jars.withIndex()) {
            val jar = ItemJarBinding.inflate(LayoutInflater.from(this), binding.jars, false)
            val color = getColor(jarColors[idx % jarColors.size])
            jar.name.text = r.optString("name")
            val apps = strings(r.optJSONArray("apps"))
            // At most three icons, each 30 dp and pulled 8 dp over the previous one by a negative
            // start margin.
            for ((i, p) in apps.take(3).withIndex()) {
                jar.icons.addView(ImageView(this).apply {
                    setImageDrawable(iconOf(p))
                    layoutParams = LinearLayout.LayoutParams(dp(30), dp(30)).apply {
                        if (i > 0) marginStart = -dp(8)
                    }
                })
            }
            val used = Policy.ruleUsed(r, day); val allowed = Policy.ruleAllowed(r, day)
            val windows = Policy.ruleWindowsText(r, day)
            // A jar with no windows counts as always in its window.
            val inWindow = windows.isEmpty() || windows.any { inWindow(minutes, it) }
            // Earliest window start still ahead today: with windows 08:00–09:00 and 16:00–18:00 at
            // 10:30 (630), this is 960.
            val windowOpensAt = windows.map { toMin(it.substringBefore('–')) }
                .filter { it > minutes }.minOrNull()
            // With no allowance the jar shows the time used instead of the time left.
            val left = allowed?.let { maxOf(0L, it - used) }
            jar.left.setTextColor(color)
            jar.left.text = when {
                left == 0L -> ""
                left != null -> fmtShort(left)
                else -> fmtShort(used)
            }
            jar.bar.setIndicatorColor(color)
            jar.bar.visibility = if (allowed != null) View.VISIBLE else View.GONE
            // A zero allowance draws a full bar; otherwise the bar is used/allowed in thousandths,
            // for example 1,800 of 3,600 s gives 500.
            if (allowed != null) jar.bar.setProgressCompat(
                if (allowed == 0L) 1000 else (used * 1000 / allowed).toInt().coerceIn(0, 1000), false
            )
            // 今天这类日子配额为 0：不是它的日子
            val tmpl = r.optJSONObject("days")?.optJSONObject(Policy.dayType(day))
            // A day off needs the quota key to be present, not JSON null, and equal to 0; it
            // replaces the value text and hides the bar.
            val dayOff = tmpl != null && !tmpl.isNull("quota") && tmpl.has("quota") &&
                    tmpl.optLong("quota") == 0L
            if (dayOff) { jar.left.text = ""; jar.bar.visibility = View.GONE }
            val blocks = Policy.ruleBlocksText(r, day)
            val blockNow = blocks.firstOrNull { inWindow(minutes, it) }
            // The first matching case wins: day off, inside a block, used up, before the next
            // window, windows over for today, then a description of the limits.
            jar.hint.text = when {
                dayOff -> "今天不是它的日子，${nextDayFor(r)}"
                blockNow != null -> "现在是它的休息时间，${blockNow.substringAfter('–')}"
                left == 0L -> "今天的份用完了，明天再来～"
                !inWindow && windowOpensAt != null ->
                    "${Policy.fmt(windowOpensAt)} 以后可以用 · 约好的时间：${windows.joinToString("")}"
                !inWindow -> "今天约好的时间过了，明天再来～"
                windows.isNotEmpty() ->
                    "约好的时间：${windows.joinToString("")}" +
                        if (blocks.isNotEmpty()) " · 这些时候不能用：${blocks.joinToString("")}" else ""
                blocks.isNotEmpty() -> "这些时候不能用：${blocks.joinToString("")}"
                else -> "全天都可以用，记得劳逸结合"
            }
            // 附上罐子管着的已安装应用名
            val covered = strings(r.optJSONArray("apps")).filter { installed(it) }.map { label(it) }.distinct()
            if (covered.isNotEmpty()) {
                // Up to eight installed app names are appended, then the total count when there
                // are more than eight.
                jar.hint.text = "${jar.hint.text}${covered.take(8).joinToString("")}" +
                    if (covered.size > 8) "${covered.size}" else ""
            }
            binding.jars.addView(jar.root)
        }
    }

    // ── 永远免费 ──

    private fun renderFree() {
        // This app always comes first, followed by installed always-allowed apps with duplicates
        // removed.
        val quick = (listOf(packageName) + Policy.alwaysApps()
            .filter { installed(it) && it != packageName }).distinct()
        binding.freeTitle.visibility = View.VISIBLE
        binding.freeCard.visibility = View.VISIBLE
        binding.freeGrid.removeAllViews()
        for (row in quick.chunked(4)) {
            val line = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (p in row) {
                val cell = ItemFreeAppBinding.inflate(LayoutInflater.from(this), line, false)
                cell.icon.setImageDrawable(iconOf(p))
                cell.name.text = label(p)
                val note = SubApps.freeTileNote(p)
                cell.note.visibility = if (note != null) View.VISIBLE else View.GONE
                cell.note.text = note ?: ""
                line.addView(cell.root)
            }
            // 不满 4 个时用空白补齐
            repeat(4 - row.size) { line.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f)) }
            binding.freeGrid.addView(line)
        }
        binding.freeNote.text = "桌面、电话、设置、输入法这些也不花时间。"
        val wechatLine = SubApps.wechatNote(this)
        binding.wechatNote.visibility = if (wechatLine != null) View.VISIBLE else View.GONE
        binding.wechatNote.text = wechatLine ?: ""
    }

    // ── 今天用过的 ──

    private fun renderUsage(day: String) {
        val always = Policy.alwaysApps()
        // Apps are listed only with at least 30 s today, when not exempt and when launchable, so
        // background-only packages drop out; they are sorted by time, longest first.
        val usage = Store.usage(day)
            .filter { (p, v) -> v >= 30 && !isExempt(p) && launchable(p) }
            .entries.sortedByDescending { it.value }
        binding.usageEmpty.visibility = if (usage.isEmpty()) View.VISIBLE else View.GONE
        binding.usageList.removeAllViews()
        // At most 15 rows are shown; apps that are also always allowed get the tag.
        for ((pkg, sec) in usage.take(15)) {
            val row = ItemUsageBinding.inflate(LayoutInflater.from(this), binding.usageList, false)
            row.icon.setImageDrawable(iconOf(pkg))
            row.name.text = label(pkg)
            row.time.text = fmtShort(sec)
            row.tag.visibility = if (pkg in always) View.VISIBLE else View.GONE
            binding.usageList.addView(row.root)
        }
    }

    // ── 约好的事 ──

    private fun renderPromise() {
        // Each item is an emoji, a title and a detail line; the rows are rebuilt on every render.
        val items = mutableListOf<Triple<String, String, String>>()
        val order = listOf("school", "rest", "vacation")
        // dailyQuota is in minutes, converted to seconds for fmtShort; a type without a quota maps
        // to a fallback text.
        items += Triple("", "", perDay(order.associateWith { t ->
            Policy.dailyQuota(t)?.let { fmtShort(it * 60) } ?: ""
        }))
        val quiet = order.associateWith { Policy.blocksText(it).joinToString("") }
        // 只有设了整台休息时段才列出
        if (quiet.values.any { it.isNotEmpty() }) items += Triple("", "整台设备休息的时间", perDay(quiet))
        for (r in Policy.ruleList().filter { it.optString("mode") == "limit" }) {
            val days = r.optJSONObject("days") ?: JSONObject()
            // For each day type, a missing template gives an empty entry. Otherwise the line
            // combines quota, windows and blocks; a JSON-null or absent quota counts as no quota.
            val lines = order.associateWith { t ->
                val tmpl = days.optJSONObject(t) ?: return@associateWith ""
                val windows = tmpl.optJSONArray("windows")
                val wd = (0 until (windows?.length() ?: 0)).map {
                    "${windows!!.getJSONArray(it).getString(0)}${windows.getJSONArray(it).getString(1)}"
                }
                val quota = if (!tmpl.isNull("quota") && tmpl.has("quota")) tmpl.optLong("quota") else null
                val bl = tmpl.optJSONArray("blocks")
                val bd = (0 until (bl?.length() ?: 0)).map {
                    "${bl!!.getJSONArray(it).getString(0)}${bl.getJSONArray(it).getString(1)}"
                }
                buildString {
                    when {
                        quota == 0L -> append("")
                        quota == null && wd.isEmpty() -> append("")
                        quota == null -> append(wd.joinToString(""))
                        wd.isEmpty() -> append(fmtShort(quota * 60))
                        else -> append(fmtShort(quota * 60) + wd.joinToString(""))
                    }
                    // Block times are added unless the quota is 0.
                    if (quota != 0L && bd.isNotEmpty()) append(bd.joinToString(""))
                }
            }
            items += Triple(jarEmoji(r.optString("name")), r.optString("name"), perDay(lines))
        }
        SubApps.wechatPromise(this)?.let { items += Triple("", "", it) }
        // 只列出已安装的禁用应用
        val barred = Policy.ruleList().filter { it.optString("mode") == "block" }
            .flatMap { r -> strings(r.optJSONArray("apps")) }
            .filter { installed(it) }
        // Block-mode rules contribute their installed apps only, listed by label.
        if (barred.isNotEmpty()) items += Triple("", "",
            barred.joinToString("") { label(it) })

        Policy.eyeBreak()?.let { eye ->
            val extra = Policy.eyeExtendTimes()
            val mode = if (Policy.eyeAllApps()) "" else ""
            val gap = if (extra > 0) "；到点时可以延长 $extra"
                      else "；到点就要休息"
            items += Triple("", "", "${eye.optInt("every")}${eye.optInt("rest")} 分钟看看远处$mode$gap${eye.optInt("rest")}")
        }
        val graceMinutes = Policy.rules().optInt("graceMinutes", 5)
        if (graceMinutes > 0) items += Triple("", "", "正在玩的时候到点了，还有 $graceMinutes")

        // Inserted at index 1, right after the daily-quota entry and before the items appended
        // above; the first item is always added, so index 1 exists.
        items.add(1, Triple("", "",
            "每天存进当天的分钟，没用完的留到明天；游戏这些罐子另有上限"))

        if (Policy.borrowLimit() > 0L) {
            items += Triple("", "",
                "${Policy.borrowLimit()} 分钟；池子里有时间了就点「还」")
        }
        items += Triple("", "", "")
        items += Triple("", "可以申请补时间",
            "做作业、学习用掉了时间（比如在微信里看作业视频），点「找爸爸妈妈补时间」申请；爸爸妈妈同意了才补，最多同时等 3 个")
        if (Policy.rules().optString("defaultPolicy") == "block")
            items += Triple("", "", "")

        binding.promise.removeAllViews()
        // Items are inflated in list order, after the old rows are cleared.
        for ((emoji, title, detail) in items) {
            val row = ItemPromiseBinding.inflate(LayoutInflater.from(this), binding.promise, false)
            row.emoji.text = emoji; row.title.text = title; row.detail.text = detail
            binding.promise.addView(row.root)
        }
    }

    /** 把上学日、休息日、长假三类日子的说明并成一行，相同的合并。 */
    private fun perDay(m: Map<String, String>): String {
        // Merges equal texts: all three equal collapse to one. For example school "2 h" with rest
        // and vacation both "3 h" gives the school text plus one combined line.
        val s = m["school"] ?: ""; val r = m["rest"] ?: ""; val v = m["vacation"] ?: ""
        return when {
            s == r && r == v -> s
            r == v -> "${s} · 休息日和长假 ${r}"
            else -> "$s$r$v"
        }
    }

    private fun jarEmoji(name: String): String = when {
        name.contains("") -> ""
        name.contains("") || name.contains("") -> ""
        name.contains("") -> ""
        name.contains("") -> ""
        else -> ""
    }

    /** 找出这个罐子下一种能用的日子。 */
    private fun nextDayFor(r: JSONObject): String {
        // Checks rest, vacation and school in that order. A type qualifies when it has no
        // template, no quota or a positive quota; the result is the label paired with the first
        // that qualifies, or an empty string when days is missing or none does.
        val days = r.optJSONObject("days") ?: return ""
        return listOf("rest" to "", "vacation" to "", "school" to "")
            .firstOrNull { (t, _) ->
                val tmpl = days.optJSONObject(t)
                tmpl == null || tmpl.isNull("quota") || !tmpl.has("quota") ||
                ((tmpl.optLong("quota") > 0))
            }?.second ?: ""
    }

    // ── 工具 ──

    private fun isExempt(p: String): Boolean {
        // A running guard decides; without it, only this app and the system settings package are
        // exempt.
        GuardService.instance?.let { return it.isExempt(p) }
        // 守卫没在跑：只放行自己和系统设置
        return p == packageName || p == "com.android.settings"
    }

    private fun installed(p: String) = SubApps.installed(this, p)

    /**
     * Negative results are cached too, so a package found unlaunchable stays so until the activity
     * is recreated.
     */
    private fun launchable(p: String): Boolean = launchCache.getOrPut(p) {
        SubApps.launchIntent(this, p) != null
    }

    private fun label(p: String): String = labelCache.getOrPut(p) { SubApps.label(this, p) }
    private fun iconOf(p: String): Drawable = iconCache.getOrPut(p) {
        // Apps without an icon show the clock drawable instead.
        SubApps.icon(this, p) ?: ContextCompat.getDrawable(this, R.drawable.clock_happy)!!
    }

    private fun serviceOn(): Boolean {
        // GuardService.running is trusted when set. Otherwise the colon-separated enabled-services
        // setting is searched for this service's flattened component name, ignoring case; a
        // missing setting means off.
        if (GuardService.running) return true
        // 标记不在时，读系统里已开启的无障碍服务
        val flat = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val mine = ComponentName(this, GuardService::class.java).flattenToString()
        return flat.split(':').any { it.equals(mine, ignoreCase = true) }
    }

    /**
     * Converts dp to pixels, truncating: 12 dp at density 2.75 becomes 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * "07:30" gives 450; text without a colon or with non-numbers throws.
     */
    private fun toMin(s: String) = s.split(':').let { it[0].toInt() * 60 + it[1].toInt() }
    /**
     * Ranges are written with an en dash between the two times.
     */
    private fun minuteRange(text: String) = text.split('–').map(::toMin).let { it[0] to it[1] }
    private fun inWindow(minutes: Int, text: String) =
        Policy.inWindow(minutes, minuteRange(text))
    private val narrow get() = resources.configuration.screenWidthDp < 600

    /**
     * Runs only for configuration changes this activity handles itself; padding and text choices
     * depend on the width, so both are redone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        fitWidth()
        render()
    }

    private fun fitWidth() {
        // 宽屏时把内容栏收在中间，两侧至少留 20dp
        val m = maxOf(20, (resources.configuration.screenWidthDp - 760) / 2)
        val p = (m * resources.displayMetrics.density).toInt()
        binding.timeColumn.setPadding(p, binding.timeColumn.paddingTop, p, binding.timeColumn.paddingBottom)
    }

    /** 池子剩余的分钟数；点过切换后超过一小时按时分显示。 */
    private fun poolText(sec: Long): String {
        val mins = sec / 60
        // Minutes are floored. With hours on, leftover seconds are dropped before formatting:
        // 3,725 s shows 62 minutes, or with showHours, 3,720 s formatted as 1 hour 2 minutes.
        return if (showHours && mins >= 60) fmtShort(sec / 60 * 60) else "$mins"
    }

    /** 四舍五入到分钟，再拆成时和分。 */
    private fun fmtShort(sec: Long): String {
        // Rounds to the nearest minute: 89 s becomes 1 minute, and 3,599 s becomes 60 minutes,
        // shown as 1 hour with no minutes.
        val mins = (sec + 30) / 60; val h = mins / 60; val m = mins % 60
        return when {
            h > 0 && m > 0 -> "$h$m"
            h > 0 -> "$h"; else -> "$mins"
        }
    }
}

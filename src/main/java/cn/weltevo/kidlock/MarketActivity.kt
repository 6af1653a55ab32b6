/*
 * Shows the time market for one child: the current rate for a chosen product as "1 元 = N 分钟", what
 * their time pool and pocket money are worth, a chart drawn inside a WebView, and a ledger of
 * where time and money went. Api calls run inside Api.async and hand their results back through
 * runOnUiThread. Results are stored in `data`, `ledger` and `history` and then pushed through
 * render, which fans out to showQuote, renderProducts, the chart drawers and renderLedger. build()
 * creates every view and must run before any render, because render writes into the lateinit views
 * it makes. A 60-second tick refreshes while the activity is resumed. Trades open TradeActivity,
 * and conditional orders are listed, cancelled and placed from dialogs reached through the "更多"
 * menu.
 */
package cn.weltevo.kidlock

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.button.MaterialButton
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class MarketActivity : AppCompatActivity() {

    /**
     * Rewritten by renderProducts with the selected product's name; narrow screens drop the "时间行情"
     * prefix.
     */
    private lateinit var title: TextView
    /**
     * On narrow screens it sits on its own row below the top bar and is shown only when the quote
     * is halted or stale; on wider screens it stays in the top bar and is always visible.
     */
    private lateinit var status: TextView
    private lateinit var prodRow: LinearLayout
    private lateinit var totalBig: TextView
    private lateinit var totalSub: TextView
    /**
     * The time card has four lines: minutes held, their value at the current price, a profit or
     * loss pill against cost, and the average-cost note.
     */
    private lateinit var timeBig: TextView
    private lateinit var timeValue: TextView
    private lateinit var timeDiff: TextView
    private lateinit var timeNote: TextView
    private lateinit var moneyBig: TextView
    private lateinit var moneySub: TextView

    /**
     * rateText holds the current rate in minutes per yuan; changeText compares it with yesterday
     * inside a tinted pill.
     */
    private lateinit var rateText: TextView
    private lateinit var changeText: TextView

    private lateinit var chart: WebView
    private lateinit var chartNote: TextView
    /**
     * Becomes true only after the chart page finishes loading; buildChart resets it because every
     * build() makes a new WebView.
     */
    private var chartReady = false
    /**
     * Holds the last payload given to drawChart and is never cleared, so a newly loaded page
     * (including one rebuilt after a configuration change) replays the latest chart in
     * onPageFinished.
     */
    private var pendingChart: String? = null

    private lateinit var btnSell: MaterialButton
    private lateinit var btnBuy: MaterialButton

    private lateinit var flowBox: LinearLayout

    /**
     * The last market response that refresh accepted. render, productNameOf, the orders dialogs
     * and the asset tab all read it; it stays null until the first successful refresh.
     */
    private var data: JSONObject? = null
    /**
     * ledger holds the last ledger response. ledgerAt records when the last request started, not
     * when it answered, and drives the five-minute throttle in loadLedger; a successful trade
     * result sets it to 0 to force the next load.
     */
    private var ledger: JSONObject? = null
    private var ledgerAt = 0L
    /**
     * Asset history, fetched only when the "资产" tab is tapped and drawn by drawAsset.
     */
    private var history: JSONObject? = null
    private var prod: String? = null      // 当前看的那个产品；空 = 服务器说了算
    /**
     * Set by showQuote each time a quote is shown; onTradeButton, trade and placeOrder all act on
     * this object rather than on `data`.
     */
    private var current: JSONObject? = null   // 当前产品

    /**
     * up colours rises, profits and the buy side; down colours falls, losses and the sell side;
     * blue marks a button that redirects to another product.
     */
    private val up = Color.parseColor("#E5484D")
    private val down = Color.parseColor("#18A058")
    private val ink = Color.parseColor("#4A3526")
    private val sub = Color.parseColor("#9A8575")
    private val page = Color.parseColor("#FFF8EE")
    private val accent = Color.parseColor("#FF8A3D")
    private val cost = Color.parseColor("#F2A33A")
    private val blue = Color.parseColor("#2D8CF0")
    private val soft = Color.parseColor("#F6EFE6")

    /**
     * Main-looper handler, so the tick and every refresh it starts begin on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Selected chart mode. "line" and the k* keys name arrays inside the product's kline object,
     * while "asset" switches the chart to drawAsset.
     */
    private var tab = "line"
    /**
     * Converts dp to pixels and truncates; at density 2.75, px(16) = 44.
     */
    private fun px(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Reads the current configuration on each call, so code that runs after a rotation sees the
     * new width.
     */
    private fun narrow() = resources.configuration.screenWidthDp < 600

    /**
     * Maps a ledger item's kind to its round icon in itemRow; any kind not listed here falls back
     * to a bullet.
     */
    private val ICON = mapOf(
        "deposit" to "🌅", "used" to "🎮", "reward" to "🎁", "deduct" to "➖",
        "request" to "📮", "mistake" to "📝", "borrow" to "🤝", "repay" to "🪙",
        "sell" to "🟢", "buy" to "🔴", "cap" to "🗑️", "withdraw" to "🏧",
        "withdraw_cancel" to "↩️", "grant" to "💰", "grant_revoke" to "↩️", "unlimited" to "♾️"
    )

    // ===== 生命周期 =====

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hides the status bar (a swipe shows it briefly) and paints both system bar colours in
        // the page colour so the self-drawn top bar blends with them.
        super.onCreate(savedInstanceState)
        // 沉浸：顶栏由应用自画；状态栏隐藏，下滑临时露出，过一会自动再隐藏。
        window.statusBarColor = page
        window.navigationBarColor = page
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.statusBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.isAppearanceLightNavigationBars = true
        // Keeps the content laid out clear of the system bars rather than drawn behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // build() must come before the cached quote below is shown, because showQuote writes into
        // the views build() creates; the cached object is reparsed from its string form so
        // showQuote works on its own JSONObject.
        build()
        // 已经拿到过的行情先用着，秒开
        MarketUi.market()?.let { showQuote(JSONObject(it.toString()), Store.config.optJSONObject("wallet") ?: JSONObject()) }
    }

    /**
     * Rebuilds the whole view tree, including a fresh WebView, and redraws from `data`; if no
     * response has arrived yet, the new views stay empty until the next refresh. The old chart,
     * off the screen once build() has run, is destroyed, as the last one is with the activity.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val old = chart
        build()
        old.destroy()
        data?.let { render(it) }
    }

    override fun onDestroy() { chart.destroy(); super.onDestroy() }

    /**
     * Posting tick on resume gives an immediate refresh each time the screen comes back; removing
     * it on pause stops polling while the screen is hidden.
     */
    override fun onResume() { super.onResume(); handler.post(tick) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(tick) }

    /**
     * Each run refreshes first and then schedules itself 60 seconds later, so only one chain of
     * ticks is ever pending.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 60_000) }
    }

    // ===== 界面 =====

    private fun card(pad: Int = 16) = LinearLayout(this).apply {
        // White rounded panel; vertical padding is 2dp less than horizontal, so card(12) has 12dp
        // sides and 10dp top and bottom.
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = px(20).toFloat() }
        setPadding(px(pad), px(pad - 2), px(pad), px(pad - 2))
    }

    /**
     * size is in sp; the colour defaults to the ink tone.
     */
    private fun tv(size: Float, color: Int = ink, bold: Boolean = false) = TextView(this).apply {
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Width defaults to MATCH_PARENT. Passing w = 0 with a weight makes the view take a share of a
     * horizontal row, and h = 0 with a weight does the same vertically.
     */
    private fun lp(w: Int = MATCH_PARENT, h: Int = WRAP_CONTENT, top: Int = 0, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight).apply { topMargin = px(top) }

    /**
     * The chip background is the text colour at alpha 28 of 255, so every pill is a faint tint of
     * its own text colour.
     */
    private fun pill(t: TextView, color: Int) {
        t.setTextColor(color)
        t.background = GradientDrawable().apply {
            setColor(Color.argb(28, Color.red(color), Color.green(color), Color.blue(color)))
            cornerRadius = px(12).toFloat()
        }
        t.setPadding(px(10), px(3), px(10), px(3))
    }

    /** 把整个界面画出来。平时一列、整页滚动；宽屏（平板横屏）左边是图，右边固定一列：买卖按钮和流水。 */
    private fun build() {
        // The split layout needs both at least 720dp and landscape. Widths from 600dp up that are
        // not wide still get the single column, only with the larger text sizes.
        val wide = resources.configuration.screenWidthDp >= 720 &&
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val narrowUi = resources.configuration.screenWidthDp < 600
        // Root column; the top bar and the scrolling or split body are stacked in it.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(page); setPadding(px(16), px(10), px(16), px(12)) }

        // 顶栏：返回 + 标题 + 状态 + 「更多」
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Returning finishes this activity; it does not go back within it.
            addView(tv(20f, ink, true).apply { text = "‹ 返回"; setPadding(0, px(6), px(14), px(6)); setOnClickListener { finish() } })
            title = tv(19f, ink, true).apply { text = "📈 时间行情"; maxLines = 1 }
            addView(title, lp(0, WRAP_CONTENT, weight = 1f))
            // 窄屏时状态行放到顶栏下面单独一行
            status = tv(13f, sub).apply { maxLines = 1 }
            // status is created once but attached in exactly one place: here on wider screens, or
            // below the bar in the narrow column, so it never has two parents.
            if (!narrowUi) addView(status)
            addView(tv(16f, accent, true).apply {
                text = "更多 ⋯"; setPadding(px(16), px(6), 0, px(6))
                setOnClickListener { showMore() }
            })
        })

        // 宽屏直接往根上摆；窄屏放进一列，最后整页滚动
        val col = if (wide) root else LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // In wide mode col is root itself, but wide implies a width of at least 720dp, so narrowUi
        // is false there and status is never added twice.
        if (narrowUi) col.addView(status, lp(top = 2))
        // 产品条：只有一个产品时收起来。
        prodRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; visibility = View.GONE }
        // renderProducts fills this row and shows it only when there are at least two products.
        col.addView(prodRow, lp(top = 6))

        // Headline and label sizes are scaled down below 600dp so the two side-by-side cards still
        // fit.
        val bigT = if (narrowUi) 24f else 28f
        val labT = if (narrowUi) 13f else 14f

        // 最上：一共值
        col.addView(card().apply {
            addView(LinearLayout(this@MarketActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(tv(labT + 1, ink, true).apply { text = "🏦 一共值" })
                // Filled by showQuote with pocket money plus the current value of time.
                totalBig = tv(if (narrowUi) 28f else 32f, ink, true).apply { maxLines = 1 }
                addView(totalBig, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = px(14) })
                totalSub = tv(12.5f, sub).apply { gravity = Gravity.END; maxLines = 1 }
                addView(totalSub, lp(0, weight = 1f).apply { marginStart = px(8) })
            })
        }, lp(top = 8))

        // 我的时间 / 零花钱：时间那张稍宽一点。
        val timeCard = card().apply {
            addView(tv(labT, sub).apply { text = "⏰ 我的时间" })
            timeBig = tv(bigT, ink, true).apply { maxLines = 1 }; addView(timeBig)
            timeValue = tv(15f, ink, true); addView(timeValue)
            timeDiff = tv(13.5f, sub, true)
            addView(timeDiff, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = px(6) })
            timeNote = tv(12.5f, sub)
            addView(timeNote, lp(top = 6))
        }
        val moneyCard = card().apply {
            addView(tv(labT, sub).apply { text = "💰 零花钱" })
            moneyBig = tv(bigT, ink, true).apply { maxLines = 1 }; addView(moneyBig)
            moneySub = tv(13f, sub)
            addView(moneySub, lp(top = 4))
        }
        // Time and money cards share one row at a weight of 1.15 to 1; their MATCH_PARENT heights
        // keep both cards the same height.
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(timeCard, lp(0, MATCH_PARENT, weight = 1.15f))
            addView(moneyCard, lp(0, MATCH_PARENT, weight = 1f).apply { marginStart = px(10) })
        }, lp(top = 10))

        // 现在：这一刻行情多少 + 图
        val chartCard = card(12).apply {
            addView(LinearLayout(this@MarketActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(tv(14f, sub).apply { text = "现在 1 元 = " })
                rateText = tv(if (narrowUi) 20f else 24f, ink, true)
                addView(rateText)
                changeText = tv(13f, sub, true)
                addView(changeText, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = px(8) })
            })
            // 时间窗口切换
            addView(LinearLayout(this@MarketActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                // build() runs again after configuration changes, so the map is emptied and then
                // holds only the tabs of the current view tree for paintTabs.
                tabViews.clear()
                // Each key becomes the value of `tab`; apart from "asset", each key must match an
                // array name in the product's kline object for drawKline to find bars.
                for ((key, label) in listOf("line" to "分时", "k1" to "1 分", "k15" to "15 分", "k60" to "60 分",
                        "kday" to "日 K", "kmonth" to "月 K", "asset" to "资产")) {
                    addView(tv(if (narrowUi) 14f else 15f, sub, true).apply {
                        text = label; gravity = Gravity.CENTER; maxLines = 1; setPadding(px(if (narrowUi) 2 else 16), px(7), px(if (narrowUi) 2 else 16), px(7))
                        // With `data` present, render redraws the chart and, through paintTabs,
                        // the highlight. Without it only `tab` changes until the next render.
                        // Every tap on "资产" fetches history again.
                        setOnClickListener { tab = key; data?.let { render(it) }; if (key == "asset") loadHistory() }
                    }.also { tabViews[key] = it }, LinearLayout.LayoutParams(if (narrowUi) 0 else WRAP_CONTENT, WRAP_CONTENT).apply {
                        if (narrowUi) weight = 1f
                        marginEnd = px(if (narrowUi) 4 else 6)
                    })
                }
            }, lp(top = 8))
            // Creates a new WebView and sets chartReady to false; any pendingChart is replayed
            // once the new page loads.
            chart = buildChart()
            // 图吃满卡片剩下的高度
            addView(chart, lp(h = 0, top = 6, weight = 1f))
            chartNote = tv(if (narrowUi) 12.5f else 13f, sub)
            addView(chartNote, lp(top = 4))
        }

        // 操作
        val actions = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Buttons get two text lines plus a smaller third line, so their minimum height grows on
        // wider screens.
        val bigSize = if (narrowUi) 17f else 18f
        val btnH = px(if (narrowUi) 64 else 76)
        actions.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Sell is false and buy is true in onTradeButton; paintButton fills in the labels,
            // colours and enabled state later.
            btnSell = MaterialButton(this@MarketActivity).apply {
                textSize = bigSize; maxLines = 3; cornerRadius = px(16); minHeight = btnH
                setOnClickListener { onTradeButton(false) }
            }
            btnBuy = MaterialButton(this@MarketActivity).apply {
                textSize = bigSize; maxLines = 3; cornerRadius = px(16); minHeight = btnH
                setOnClickListener { onTradeButton(true) }
            }
            addView(btnSell, lp(0, weight = 1f))
            addView(btnBuy, lp(0, weight = 1f).apply { marginStart = px(10) })
        })

        // 流水记录：买卖也混在里面。
        actions.addView(card().apply {
            addView(LinearLayout(this@MarketActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(tv(17f, ink, true).apply { text = "时间和钱去哪了" }, lp(0, weight = 1f))
                addView(tv(14f, accent, true).apply { text = "看全部 ›"; setPadding(px(10), px(4), 0, px(4)); setOnClickListener { showLedger() } })
            })
            // Rows are added by renderLedger, at most 5 or 8 of them.
            flowBox = LinearLayout(this@MarketActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(flowBox, lp(top = 4))
        }, lp(top = 12))

        // Wide layout: the chart card takes all remaining width and height, while the actions
        // column is fixed at 400dp and scrolls on its own.
        if (wide) {
            val split = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            split.addView(chartCard, lp(0, MATCH_PARENT, weight = 1f))
            split.addView(ScrollView(this).apply { addView(actions) }, LinearLayout.LayoutParams(px(400), MATCH_PARENT).apply { marginStart = px(12) })
            root.addView(split, lp(h = 0, top = 10, weight = 1f))
        } else {
            // 窄屏：图固定高度，整页滚
            col.addView(chartCard, lp(h = (resources.displayMetrics.heightPixels * if (narrowUi) 0.42 else 0.45).toInt(), top = 10))
            // Inside a ScrollView a weight cannot fill the height, so the chart card above gets a
            // fixed pixel height: 42% of screen height when narrow, otherwise 45%; on a
            // 2400px-tall screen the narrow case is 1008px.
            col.addView(actions, lp(top = 12))
            // The scroll view takes all height below the top bar; the scrollbar is hidden.
            root.addView(ScrollView(this).apply { addView(col); isVerticalScrollBarEnabled = false }, lp(h = 0, weight = 1f))
        }
        // Replaces any earlier tree, so every lateinit view now points at the new widgets.
        setContentView(root)
        // Highlights the current tab right away, before any data arrives.
        paintTabs()
    }

    /**
     * The selected tab gets white text on ink; the others get grey text on the soft fill.
     */
    private fun paintTabs() {
        for ((key, v) in tabViews) {
            val on = key == tab
            v.setTextColor(if (on) Color.WHITE else sub)
            v.background = GradientDrawable().apply { setColor(if (on) ink else soft); cornerRadius = px(8).toFloat() }
        }
    }
    /**
     * Declared below build() but initialised when the activity object is constructed, before
     * onCreate calls build(); the LinkedHashMap keeps tabs in the order they were added.
     */
    private val tabViews = LinkedHashMap<String, TextView>()

    // ===== 刷新 =====

    private fun refresh() {
        // Captures the product at call time, so the request matches the selection that triggered
        // it; a later switchTo starts its own refresh.
        val want = prod
        Api.async {
            // Any failure becomes null and is dropped silently: the screen keeps its old data and
            // the next tick tries again.
            val m = runCatching { Api.market(true, want) }.getOrNull()
            runOnUiThread {
                // Skips updates once the activity is finishing, so a late response does not touch
                // a closing screen.
                if (isFinishing || m == null) return@runOnUiThread
                // 钱包跟着存一份，下次打开先用它
                m.optJSONObject("wallet")?.let { Store.config = Store.config.put("wallet", it) }
                // When parents have turned the market off, the screen shows a toast and closes
                // instead of rendering.
                if (!m.optBoolean("enabled")) {
                    Toast.makeText(this, "爸爸妈妈关掉了「时间行情」", Toast.LENGTH_LONG).show()
                    finish(); return@runOnUiThread
                }
                // The whole response replaces `data`, which later renders and dialogs read.
                data = m
                render(m)
            }
        }
        // Runs on every refresh next to the market request, but loadLedger throttles itself, so
        // most ticks return at once.
        loadLedger()
    }

    /** 拉流水；不强制时五分钟内只拉一次。 */
    private fun loadLedger(force: Boolean = false) {
        // With the last request at 10:00:00, unforced calls return early until 10:05:00. The
        // timestamp is set before the request, so a failed fetch also waits out the five minutes
        // unless forced.
        if (!force && System.currentTimeMillis() - ledgerAt < 5 * 60_000) return
        ledgerAt = System.currentTimeMillis()
        Api.async {
            val l = runCatching { Api.marketLedger() }.getOrNull()
            runOnUiThread {
                if (isFinishing || l == null) return@runOnUiThread
                ledger = l
                // showQuote reads the ledger's time figures, so the whole screen is re-rendered
                // when market data exists; otherwise only the ledger list is redrawn.
                data?.let { render(it) } ?: renderLedger()
            }
        }
    }

    /** 从行情里挑当前要展示的产品：先按 `prod`，找不到就用第一个。 */
    private fun product(r: JSONObject): JSONObject? {
        // Without a products array this returns null and render draws nothing at all.
        val arr = r.optJSONArray("products") ?: return null
        val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // A null `prod` matches no product, so the server's first product is used; if that first
        // entry is not an object, the result is null.
        return items.firstOrNull { it.optString("product") == prod } ?: arr.optJSONObject(0)
    }

    /** 换产品：先用手上的数据重画，再按新产品拉一次行情。 */
    private fun switchTo(sym: String) {
        // Tapping the product already shown does nothing, so no extra request is sent.
        if (prod == sym) return
        prod = sym
        data?.let { render(it) }
        // The immediate render shows the new product if the current data already lists it; refresh
        // then asks the server for that product's full data.
        refresh()
    }

    /** 产品条：有几个产品就摆几个，点一下就换；只有一个产品时不显示。 */
    private fun renderProducts(r: JSONObject, p: JSONObject) {
        // A missing array is treated as empty, so the title is still set and the row is hidden.
        val arr = r.optJSONArray("products") ?: JSONArray()
        title.text = if (narrow()) "📈 ${p.optString("name", "时间指数")}"
                     else "📈 时间行情 · ${p.optString("name", "时间指数")}"
        prodRow.removeAllViews()
        // With zero or one product, the row is cleared and hidden; only the title is updated.
        if (arr.length() <= 1) { prodRow.visibility = View.GONE; return }
        prodRow.visibility = View.VISIBLE
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val on = o.optString("product") == p.optString("product")
            // The sign of change_pct picks both colour and arrow; zero or missing gives the
            // neutral colour and no arrow.
            val chg = o.optDouble("change_pct", 0.0)
            val dir = when { chg > 0 -> up; chg < 0 -> down; else -> sub }
            val arrow = when { chg > 0 -> "▲"; chg < 0 -> "▼"; else -> "" }
            // Each cell labels its product with MarketUi.mins of its price, falling back to 6.0
            // when the price is absent.
            val rate = "${MarketUi.mins(o.optDouble("price", 6.0))} 分钟"
            // 窄屏只写分钟数，不写「1 元 = 」。选中的那个整块填深色、字变白。
            val nameColor = if (on) Color.WHITE else ink
            val rateColor = if (on) Color.WHITE else dir
            val short = narrow()
            prodRow.addView(tv(if (short) 14f else 15f, nameColor, true).apply {
                gravity = Gravity.CENTER; maxLines = 2
                setPadding(px(if (short) 6 else 10), px(6), px(if (short) 6 else 10), px(6))
                text = SpannableStringBuilder(o.optString("name"))
                    .append("\n").append(colored("${if (short) "" else "1 元 = "}$rate $arrow", rateColor))
                background = GradientDrawable().apply {
                    setColor(if (on) ink else Color.WHITE)
                    cornerRadius = px(10).toFloat()
                }
                // Clicking the selected cell is a no-op because switchTo returns early.
                setOnClickListener { switchTo(o.optString("product")) }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                // The gap is added after every cell except the last, so the row is flush at both
                // ends.
                if (i < arr.length() - 1) marginEnd = px(8)
            })
        }
    }

    // ===== 画 =====

    private fun render(r: JSONObject) {
        // Without a usable product, nothing is updated, including the ledger list.
        val p = product(r) ?: return
        // Wallet source order: this response, then the wallet saved in Store.config by refresh,
        // then an empty object.
        val w = r.optJSONObject("wallet") ?: Store.config.optJSONObject("wallet") ?: JSONObject()
        showQuote(p, w)
        renderProducts(r, p)
        paintTabs()
        // In kline mode a product without a kline object leaves the previous chart on screen.
        if (tab == "asset") drawAsset() else p.optJSONObject("kline")?.let { drawKline(r, p, it) }
        renderLedger()
    }

    /** K 线：价格换成「1 元 = 几分钟」（60 / 价）再画，加上成本线和自己的成交点。 */
    private fun drawKline(r: JSONObject, p: JSONObject, k: JSONObject) {
        // Cost rate in minutes per yuan: the default base_value of 10.0 gives 6 minutes, and 12
        // gives 5.
        val base = 60 / k.optDouble("base_value", 10.0)    // 成本线：1 元 = 几分钟

        // The first, bold orange sentence states the cost line rounded to two decimals; the second
        // explains how to read it.
        chartNote.text = SpannableStringBuilder().apply {
            append(colored("橙色虚线是成本：1 元 = ${MarketUi.priceText(Math.round(base * 100) / 100.0)} 分钟。", cost, true))
            // 窄屏只留一句短的
            append(if (narrow()) "线在它上面卖是赚，下面卖是亏"
                   else "线越往上，1 元用的分钟越少，时间越值钱；线在橙线上面卖时间是赚，下面卖是亏。")
        }

        // Every bar uses the same fields (timestamp, open, high, low, close) that the chart page's
        // render function receives.
        val bars = JSONArray()
        // In the line view each point is a [time, price] pair drawn as a flat bar with all four
        // values equal.
        if (tab == "line") {
            // 分时：每个点当成开高低收都一样的一根来画。
            val line = k.optJSONArray("line") ?: JSONArray()
            for (i in 0 until line.length()) {
                val pt = line.optJSONArray(i) ?: continue
                // A price of 12 becomes 5 minutes; a missing or non-positive price falls back to
                // the cost rate, so gaps sit on the cost line.
                val b = scaled(base, pt.optDouble(1))
                bars.put(JSONObject().put("timestamp", beijingMillis(pt.optString(0)))
                    .put("open", b).put("high", b).put("low", b).put("close", b))
            }
        } else {
            // For the K tabs the tab key itself names the array of bars; a missing array gives an
            // empty chart.
            val arr = k.optJSONArray(tab) ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped rather than drawn as zero bars.
                val b = arr.optJSONObject(i) ?: continue
                // 换成分钟后大小颠倒：high 取价格的低点 l，low 取高点 h。
                bars.put(JSONObject().put("timestamp", beijingMillis(b.optString("at")))
                    .put("open", scaled(base, b.optDouble("o")))
                    .put("high", scaled(base, b.optDouble("l")))
                    .put("low", scaled(base, b.optDouble("h")))
                    .put("close", scaled(base, b.optDouble("c"))))
            }
        }

        // 自己在这个产品上的成交点
        val marks = JSONArray()
        // Trade markers come from the whole response and are filtered to the shown product below.
        val trades = r.optJSONArray("trades") ?: JSONArray()
        for (i in 0 until trades.length()) {
            val f = trades.optJSONObject(i) ?: continue
            // Both sides default to "mix", so trades without a product field match a product
            // without one.
            if (f.optString("product", "mix") != p.optString("product", "mix")) continue
            // Each mark carries its time and direction; the trade's price is attached as value
            // only when it is a positive number, as given, without conversion to minutes.
            marks.put(JSONObject().put("timestamp", beijingMillis(f.optString("at")))
                .put("buy", f.optString("direction") == "buy")
                .also { o -> val v = f.optDouble("price"); if (!v.isNaN() && v > 0) o.put("value", v) })
        }

        // The payload always carries the active tab as mode and the cost rate as base, so the page
        // can draw the dashed cost line.
        val payload = JSONObject().put("mode", tab).put("bars", bars).put("base", base).put("marks", marks).toString()
        drawChart(payload)
    }

    /** 资产走势：每天零花钱加上时间按当天价格值的钱。 */
    private fun drawAsset() {
        // While history is still null the chart is drawn with no bars, replacing whatever was
        // shown before.
        val h = history
        val days = objects(h?.optJSONArray("days"))
        chartNote.text = if (h == null) "正在取资产走势…"
            else "资产走势：每天零花钱 + 时间池里的时间按那天的价格值多少钱。"

        val bars = JSONArray()
        for (d in days) {
            // Amounts arrive in fen; 1234 fen becomes 12.34.
            val v = d.optInt("asset_fen") / 100.0     // 分换成元
            bars.put(JSONObject().put("timestamp", beijingMillis(d.optString("day")))
                .put("open", v).put("high", v).put("low", v).put("close", v)
                .put("wallet", d.optInt("wallet_fen") / 100.0)
                .put("time", d.optInt("time_fen") / 100.0)
                .put("minutes", d.optInt("pool_minutes") - d.optInt("debt"))
                .put("pnl", d.optInt("pnl_fen") / 100.0)
            )
        }
        // The asset chart has no cost line and no trade marks.
        drawChart(JSONObject().put("mode", "asset").put("bars", bars).put("marks", JSONArray()).toString())
    }

    /**
     * Called from onCreate with the cached quote and from every render; it records the product as
     * `current` and refreshes every number and both buttons.
     */
    private fun showQuote(p: JSONObject, w: JSONObject) {
        current = p
        // Here base is the product's current price, defaulting to 6.0; it is the divisor for what
        // time is worth now.
        val base = p.optDouble("price", 6.0)
        // Without a wallet market object, the product itself is checked for unlimited_today.
        val mkt = w.optJSONObject("market") ?: p

        // 顶部：现在的价格、和昨天比涨了还是跌了
        val changePct = p.optDouble("change_pct", 0.0)
        // The headline shows MarketUi.mins of the current price.
        rateText.text = "${MarketUi.mins(base)} 分钟"
        // Moves smaller than 0.05 either way count as unchanged, so 0.04 shows "和昨天一样".
        if (abs(changePct) < 0.05) {
            changeText.text = "和昨天一样"
            pill(changeText, sub)
        } else {
            val yest = MarketUi.yesterdayMins(base, changePct)
            changeText.text = "${if (changePct > 0) "▲" else "▼"} 昨天 ${MarketUi.mins(yest)} 分钟"
            pill(changeText, if (changePct > 0) up else down)
        }

        // 状态行：停了、过期、休市单独说，其余显示更新时间。
        val live = p.optJSONArray("live")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList<String>()
        // Priority: halted first, then at least 10 stale minutes, then closed markets (worded for
        // a specific product or for "mix"), and only then the update time. The time keeps the 5
        // characters after the first 11, the hour and minute of a "YYYY-MM-DD HH:MM…" string.
        status.text = when {
            p.optBoolean("halted") -> "⚠️ 行情很久没更新，暂停买卖"
            p.optInt("stale_minutes") >= 10 -> "⚠️ 行情 ${p.optInt("stale_minutes")} 分钟没更新"
            // 选中的产品休市
            live.isEmpty() && p.optString("product", "mix") != "mix" -> "${p.optString("name")}休市中 · 价格不动"
            // 所有市场都休市
            live.isEmpty() -> "各个市场都休市 · 价格不动"
            else -> "价格每分钟变一次 · ${p.optString("tick_at").drop(11).take(5)}"
        }
        // The same two conditions that head the status text turn it red.
        val unhealthy = p.optBoolean("halted") || p.optInt("stale_minutes") >= 10
        status.setTextColor(if (unhealthy) up else sub)
        // Narrow screens show the status row only when something is wrong; on wider screens its
        // visibility is left as it is.
        if (narrow()) status.visibility = if (unhealthy) View.VISIBLE else View.GONE

        // 时间：按现价值多少钱、和成本比赚了还是亏了
        val l = ledger
        // Cost rate for the estimates below: the product's "base", else the ledger's, else 6.0.
        val costRate = p.optDouble("base", l?.optDouble("base", 6.0) ?: 6.0)
        val lt = l?.optJSONObject("time")
        // Figures from the ledger's time object win over the wallet's whenever the ledger has
        // loaded.
        val unlimited = lt?.optBoolean("unlimited") ?: mkt.optBoolean("unlimited_today")
        // bal counts the minutes that can be valued and traded; shown can differ when the ledger
        // sends its own minutes figure.
        val bal = lt?.optInt("own") ?: w.optInt("convertible_minutes")
        val shown = if (lt != null && !lt.isNull("minutes")) lt.optInt("minutes") else bal
        // Without ledger cost the cost is estimated at the cost rate: 30 minutes at 6 per yuan is
        // 500 fen.
        val costFen = lt?.optInt("cost_fen") ?: (bal * 100 / costRate).roundToInt()
        // Value at the current price: 30 minutes at 5 minutes per yuan is 600 fen, so pnl is 600 −
        // 500 = 100 fen, shown as a gain.
        val valueFen = (bal * 100 / base).roundToInt()
        val pnl = valueFen - costFen
        // Pocket money is taken from the wallet's balance_fen, then the ledger's wallet_fen, then
        // 0.
        val money = w.optInt("balance_fen", l?.optInt("wallet_fen") ?: 0)

        // On unlimited days time cannot be traded, so the value, profit and cost lines are hidden.
        if (unlimited) {
            timeBig.text = "今天不限时"
            timeValue.text = "不能买卖时间"
            timeDiff.visibility = View.GONE
            timeNote.visibility = View.GONE
        } else {
            timeBig.text = "$shown 分钟"
            timeValue.text = "现在值 ¥${MarketUi.yuan(valueFen)}"
            // With nothing to value, the profit pill is hidden; its text is still set.
            timeDiff.visibility = if (bal == 0) View.GONE else View.VISIBLE
            timeDiff.text = when {
                pnl > 0 -> "▲ 赚了 ¥${MarketUi.yuan(pnl)}"
                pnl < 0 -> "▼ 亏了 ¥${MarketUi.yuan(-pnl)}"
                else -> "不赚不亏"
            }
            pill(timeDiff, if (pnl > 0) up else if (pnl < 0) down else sub)
            // Borrowed minutes appear only as a note; they are left out of the value calculation.
            val debt = lt?.optInt("debt") ?: 0
            // Average cost in fen per minute: the ledger's positive avg_cost_fen, else cost over
            // minutes, else the cost rate's equivalent. An average of 20 fen per minute prints 100
            // / 20 = 5 minutes per yuan.
            val avg = lt?.optDouble("avg_cost_fen")?.takeIf { !it.isNaN() && it > 0 }
                ?: if (bal > 0) costFen.toDouble() / bal else 100 / costRate
            timeNote.visibility = View.VISIBLE
            timeNote.text = "成本 ${MarketUi.minutesText(100.0 / avg)}" +
                if (debt > 0) "\n借来的 $debt 分钟不算" else ""
        }

        // 零花钱
        moneyBig.text = "¥${MarketUi.yuan(money)}"
        // A pending withdrawal overrides the other hints.
        val pend = w.optJSONObject("pending")
        // Below 100 fen withdrawal is not offered; otherwise the offer is whole yuan by integer
        // division, so 1234 fen shows 12.
        moneySub.text = when {
            pend != null -> "正在提现 ¥${MarketUi.yuan(pend.optInt("amount_fen"))}，等爸爸妈妈给你"
            money < 100 -> "攒够 1 元就能提现"
            else -> "能提现 ¥${money / 100}"
        }

        // 一共值：零花钱 + 时间按现价值多少钱；今天不限时就只算零花钱。
        totalBig.text = "¥${MarketUi.yuan(money + if (unlimited) 0 else valueFen)}"
        // On unlimited days the total above counts pocket money only.
        totalSub.text = if (unlimited) "今天只算零花钱" else "时间 + 零花钱"

        // 按钮：能做的事写最多多少；不能做的写明为什么、去哪才能做。
        paintButton(btnSell, false, p)
        // Both buttons are repainted from this product on every quote, so their state always
        // follows the latest fields.
        paintButton(btnBuy, true, p)
    }

    /** 按钮为什么不能点：服务器给了就用；还能买/卖就返回 null；否则用服务器的说明或默认文字。 */
    private fun blockOf(p: JSONObject, buy: Boolean): JSONObject? {
        // A server block object is returned as it is and may carry a "go" product to redirect to.
        p.optJSONObject(if (buy) "buy_block" else "sell_block")?.let { return it }
        // A positive cap means the action is possible, so there is no block.
        if (p.optInt(if (buy) "max_buy_minutes" else "max_sell_minutes") > 0) return null
        // org.json's optString yields the text "null" for JSON null, so that string is treated as
        // missing, the same as an empty one.
        val label = p.optString(if (buy) "buy_note" else "sell_note")
            .takeIf { it.isNotEmpty() && it != "null" } ?: if (buy) "现在买不了" else "现在没有能卖的时间"
        return JSONObject().put("text", label)
    }

    /**
     * Three states: possible (buy or sell colours plus a limit), redirect (blue with a "›"), or
     * blocked (grey and disabled).
     */
    private fun paintButton(b: MaterialButton, buy: Boolean, p: JSONObject) {
        val block = blockOf(p, buy)
        // 有 go 时点一下就切到那个产品
        val to = block?.optString("go")?.takeIf { it.isNotEmpty() }
        // The cap is shown only when there is no block; narrow screens drop the explanatory words.
        val cap = p.optInt(if (buy) "max_buy_minutes" else "max_sell_minutes")
        val tail = when {
            block == null && narrow() -> "最多 $cap 分钟"
            block == null -> if (buy) "花零花钱买 · 最多 $cap 分钟" else "换成零花钱 · 最多 $cap 分钟"
            to != null -> "${block.optString("text")} ›"
            else -> block.optString("text")
        }
        // 说明那行比主标题小一号。
        b.text = SpannableStringBuilder(if (buy) "买时间" else "卖时间").append("\n").append(
            SpannableStringBuilder(tail).also {
                // The span covers only the second line, so the main label keeps full size.
                it.setSpan(RelativeSizeSpan(0.7f), 0, tail.length, 0)
            })
        // A blocked button with a "go" target stays tappable so that onTradeButton can redirect.
        b.isEnabled = block == null || to != null
        b.setBackgroundColor(when {
            block == null -> if (buy) up else down     // 能做：正常配色
            to != null -> blue                          // 有路走：切到别的产品
            else -> Color.parseColor("#E6E2DC")
        })
        b.setTextColor(if (block == null || to != null) Color.WHITE else sub)
        b.alpha = 1f
    }

    /** 按钮点下：能做就去交易；有路走就切产品；都没有就不动。 */
    private fun onTradeButton(buy: Boolean) {
        // The block is recomputed from `current` exactly as paintButton did, so a tap acts on what
        // the button shows.
        val p = current ?: return
        val block = blockOf(p, buy)
        val to = block?.optString("go")?.takeIf { it.isNotEmpty() }
        when {
            // A redirect switches the product, then names it using `data`'s product list, falling
            // back to the raw code.
            to != null -> {
                switchTo(to)
                // 切过去后提示一句，说明为什么换了。
                val name = productNameOf(to)
                Toast.makeText(this, "到「$name」了：${block?.optString("text") ?: ""}", Toast.LENGTH_LONG).show()
            }
            // Blocked buttons without a redirect fall through both branches and do nothing.
            block == null -> trade(buy)
        }
    }

    /** 产品代号换成名字，找不到就用代号。 */
    private fun productNameOf(sym: String): String =
        objects(data?.optJSONArray("products")).firstOrNull { it.optString("product") == sym }?.optString("name") ?: sym

    /** 首页的流水：最近几条，按天分组。 */
    private fun renderLedger() {
        // Guards calls from loadLedger that may arrive before build() has created flowBox.
        if (!::flowBox.isInitialized) return
        flowBox.removeAllViews()
        val l = ledger
        if (l == null) {
            flowBox.addView(tv(14f, sub).apply { text = "正在算…" }, lp(top = 8))
            return
        }
        // 窄屏 5 条、宽屏 8 条；要看更多点「看全部」。
        val cap = if (narrow()) 5 else 8
        // Counts rows drawn across days so the total stays within the cap.
        var drawn = 0
        for (d in objects(l.optJSONArray("days"))) {
            if (drawn >= cap) break
            // Each day's items are reversed, so the array's last entries come first, and are cut
            // to the remaining budget: with a cap of 5 and a first day of 3 items, the next day
            // gets 2.
            val its = objects(d.optJSONArray("items")).reversed().take(cap - drawn)
            if (its.isEmpty()) continue
            // Days whose items are all cut or empty get no header.
            flowBox.addView(dayHeader(d), lp(top = 12))
            its.forEachIndexed { i, it ->
                if (i > 0) flowBox.addView(divider().apply { (layoutParams as LinearLayout.LayoutParams).marginStart = px(50) })
                flowBox.addView(itemRow(it), lp())
            }
            drawn += its.size
        }
        // Also shown when the ledger has days but none of them has items.
        if (drawn == 0) flowBox.addView(tv(14f, sub).apply { text = "还没有记录" }, lp(top = 8))
    }

    /** 日期头带上「今天/昨天」和星期几。 */
    private fun dayName(day: String): String {
        // Strings that are not ISO dates are shown as they are.
        val d = runCatching { LocalDate.parse(day) }.getOrNull() ?: return day
        val today = Store.zoned().toLocalDate()
        // dayOfWeek runs 1 (Monday) to 7 (Sunday); % 7 sends Sunday to index 0, "日".
        val wk = "日一二三四五六"[d.dayOfWeek.value % 7]
        return when (d) {
            // drop(5) removes the "YYYY-" prefix, leaving month and day.
            today -> "今天 ${day.drop(5)} 周$wk"
            today.minusDays(1) -> "昨天 ${day.drop(5)} 周$wk"
            else -> "${day.drop(5)} 周$wk"
        }
    }

    /**
     * Gets LinearLayout params up front so callers can cast them and indent the divider by 50dp:
     * the 38dp icon plus its 12dp margin.
     */
    private fun divider() = View(this).apply {
        setBackgroundColor(soft)
        minimumHeight = px(1)
        layoutParams = lp()
    }

    private fun dayHeader(d: JSONObject): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, px(4))
            addView(tv(14.5f, ink, true).apply { text = dayName(d.optString("day")); maxLines = 1 })
            // 当天时间和钱各变了多少；字段缺省时按 0 算。
            val dt = d.optInt("time_end") - d.optInt("time_start")
            val dm = d.optInt("money_end") - d.optInt("money_start")
            addView(tv(12.5f, sub).apply {
                gravity = Gravity.END; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                // With time_start 40 and time_end 25, the header reads "时间 −15 分钟".
                text = "时间 ${signed(dt)} 分钟 · 钱 ${signedYuan(dm)}"
            }, lp(0, weight = 1f).apply { marginStart = px(10) })
        }
    }

    /** 一条流水：左边图标，中间是什么事和说明，右边动了多少。 */
    private fun itemRow(it: JSONObject): View {
        // Shared by the home list and the full ledger dialog; missing minutes and fen read as 0.
        val kind = it.optString("kind")
        val minutes = it.optInt("minutes")
        val fen = it.optInt("fen")

        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, px(9), 0, px(9))
        }
        // 左：类型图标
        row.addView(tv(17f).apply {
            text = ICON[kind] ?: "•"; gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(soft) }
        }, LinearLayout.LayoutParams(px(38), px(38)).apply { marginEnd = px(12) })

        // 中：标题 + 说明，都单行省略
        row.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // No timestamp prefix when the time is missing or "null", and never for deposits.
            val ts = it.optString("at").takeIf { s -> s.isNotEmpty() && s != "null" }
            val head = if (ts == null || kind == "deposit") "" else "$ts  "
            // Deduct and reward titles are prefixed with who did it; sells and buys with minutes
            // are titled with the absolute amount, and otherwise fall back to the server title.
            val title = when (kind) {
                "deduct", "reward" ->
                    "${it.optString("by_name").takeIf { n -> n.isNotEmpty() && n != "null" } ?: ""}${it.optString("title")}"
                "sell" ->
                    if (minutes == 0) it.optString("title")
                    else "卖出 ${abs(minutes)} 分钟"
                "buy" ->
                    if (minutes == 0) it.optString("title")
                    else "买进 ${abs(minutes)} 分钟"
                else -> it.optString("title")
            }
            addView(tv(15f, ink, true).apply { text = title; maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            val detail = when (kind) {
                "cap" -> "超过时间池上限，多出来的没了"
                "used" -> objects(it.optJSONArray("apps"))
                    .joinToString(" · ") { a -> "${a.optString("label")} ${a.optInt("minutes")}" }
                    .ifEmpty { "玩的 App" } + if (it.optInt("more_apps") > 0) " 等" else ""
                "deposit" -> it.optString("detail")
                "sell", "buy" ->
                    if (it.optBoolean("other_device")) it.optString("detail")
                    else MarketUi.minutesText(MarketUi.fromHour(it.optDouble("hour_value"))) +
                        // 产品名附在后面；默认的「时间指数」不写。
                        it.optString("product_name").takeIf { n -> n.isNotEmpty() && n != "null" && n != "时间指数" }?.let { n -> " · $n" }.orEmpty() +
                        if (it.optBoolean("order")) " · 条件单" else ""
                else -> it.optString("detail").takeIf { d -> d != "null" }.orEmpty()
            }
            // 时间 + 说明：灰色小字
            val line = (if (head.isEmpty()) detail else "$head$detail").trim()
            // When both the time and the detail are empty, the row has only its title line.
            if (line.isNotEmpty()) addView(tv(12.5f, sub).apply {
                text = line; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }, lp(top = 1))
        }, lp(0, weight = 1f))

        // 右：动了多少钱 / 分钟
        row.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.END
            // Local helpers add right-aligned single-line texts: a larger main figure and a
            // smaller note.
            fun main(s: String, color: Int = ink) = addView(tv(15.5f, color, true).apply { text = s; gravity = Gravity.END; maxLines = 1 })
            fun small(s: String, color: Int = sub) = addView(tv(12.5f, color, true).apply { text = s; gravity = Gravity.END; maxLines = 1 })
            // Branch order matters: sells and buys with zero minutes fall through to the
            // plain-amount branch, and rows with neither minutes nor fen show nothing on the
            // right.
            when {
                // 卖出：主=金额，副=这笔赚了还是亏了。
                kind == "sell" && minutes != 0 -> {
                    main(signedYuan(fen))
                    // gain_fen of −150 shows "亏" with MarketUi.yuan(150) in the loss colour;
                    // exactly 0 shows "不赚不亏".
                    val g = it.optInt("gain_fen")
                    small(
                        when { g > 0 -> "赚 ¥${MarketUi.yuan(g)}"; g >= 0 -> "不赚不亏"; else -> "亏 ¥${MarketUi.yuan(-g)}" },
                        if (g > 0) up else if (g < 0) down else sub
                    )
                }
                // 买入：主=花了多少钱，副=买到多少分钟。
                kind == "buy" && minutes != 0 -> { main(signedYuan(fen)); small("+$minutes 分钟") }
                // 纯分钟流水
                minutes != 0 -> main(signed(minutes) + " 分钟", if (minutes > 0) ink else sub)
                // 纯金额流水
                fen != 0 -> main(signedYuan(fen))
            }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = px(8) })
        return row
    }

    /**
     * Opens a full-screen dialog with a summary, filter tabs and every day of the ledger.
     */
    private fun showLedger() {
        val l = ledger
        // Without a ledger the load is forced and the user is asked to tap again; no dialog opens.
        if (l == null) { loadLedger(force = true); Toast.makeText(this, "正在算，等一下再点", Toast.LENGTH_SHORT).show(); return }
        val dlg = Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(page)
            setPadding(px(16), px(10), px(16), px(12))
        }
        // 顶栏：返回 + 标题 + 起始日。
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(20f, ink, true).apply {
                text = "‹ 返回"; setPadding(0, px(6), px(14), px(6))
                setOnClickListener { dlg.dismiss() }
            })
            addView(tv(19f, ink, true).apply { text = "时间和钱去哪了"; maxLines = 1 }, lp(0, weight = 1f))
            // Shows the ledger's start date without its year.
            addView(tv(13f, sub).apply { text = "${l.optString("since").drop(5)} 起" })
        })

        // 内容最宽 720dp，居中。
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // 总结卡
        val days = objects(l.optJSONArray("days"))
        // Summary card: realized trading result, net time change and net money change, in three
        // cells.
        body.addView(card(14).apply {
            orientation = LinearLayout.HORIZONTAL
            // Adds a 1dp divider before every cell except the first.
            fun cell(label: String, v: String, color: Int, note: String? = null) {
                if (childCount > 0) addView(View(this@MarketActivity).apply { setBackgroundColor(soft) },
                    LinearLayout.LayoutParams(px(1), LinearLayout.LayoutParams.MATCH_PARENT).apply { marginStart = px(8); marginEnd = px(10) })
                addView(LinearLayout(this@MarketActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(tv(12.5f, sub).apply { text = label; maxLines = 1 })
                    addView(tv(if (narrow()) 18f else 22f, color, true).apply { text = v; maxLines = 1 }, lp(top = 2))
                    note?.let { addView(tv(12f, sub).apply { text = it; maxLines = 1 }, lp(top = 1)) }
                }, lp(0, weight = 1f))
            }
            // 时间 / 钱的变化：第一天的结束值减最后一天的起始值；没有数据就是 0。
            val dayTimeDelta = if (days.isEmpty()) 0 else
                days.first().optInt("time_end") - days.last().optInt("time_start")
            // Days run newest first, so the first day's end minus the last day's start spans the
            // whole period: a newest time_end of 120 and an oldest time_start of 90 give +30.
            val dayMoneyDelta = if (days.isEmpty()) 0 else
                days.first().optInt("money_end") - days.last().optInt("money_start")
            // 卖时间已经落定的盈亏
            val realized = l.optInt("realized_fen")
            // A zero result prints "¥0" in ink; the note gives the number of sells.
            cell("卖时间一共",
                when { realized > 0 -> "赚 ¥${MarketUi.yuan(realized)}"; realized >= 0 -> "¥0"; else -> "亏 ¥${MarketUi.yuan(-realized)}" },
                if (realized > 0) up else if (realized < 0) down else ink,
                "${l.optInt("sells")} 笔")
            cell("时间", "${signed(dayTimeDelta)} 分钟", ink, if (dayTimeDelta >= 0) "多了" else "少了")
            cell("零花钱", signedYuan(dayMoneyDelta), ink, if (dayMoneyDelta >= 0) "多了" else "少了")
        }, lp(top = 8))

        // 筛选：全部 / 买卖 / 时间 / 钱，就在这一页里切。
        val tradeKinds = setOf("sell", "buy")
        // sell and buy are in both filter sets, so a trade with a nonzero amount shows under both
        // "买卖" and "钱".
        val moneyKinds = setOf("withdraw", "withdraw_cancel", "grant", "grant_revoke", "sell", "buy")
        // The click listeners below write this captured variable and pass it to fillLedger.
        var sel = "all"
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val tabs = LinkedHashMap<String, TextView>()
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = GradientDrawable().apply { setColor(soft); cornerRadius = px(12).toFloat() }
            setPadding(px(4), px(4), px(4), px(4))
            for ((key, label) in listOf("all" to "全部", "trade" to "买卖", "time" to "时间", "money" to "钱")) {
                addView(tv(14.5f, sub, true).apply {
                    text = label; gravity = Gravity.CENTER; setPadding(0, px(8), 0, px(8))
                    setOnClickListener {
                        sel = key
                        // Refilters the same `days` snapshot without fetching; the list stays as
                        // it was when the dialog opened.
                        fillLedger(tabs, list, days, sel, tradeKinds, moneyKinds)
                    }
                }.also { tabs[key] = it }, lp(0, weight = 1f))
            }
        }, lp(top = 12))
        body.addView(list)
        val wrapped = FrameLayout(this).apply {
            // Width is the smaller of 720dp and the screen width minus 32dp. A 1080px screen at
            // density 3 gets min(2160, 984) = 984px.
            addView(body, FrameLayout.LayoutParams(
                minOf(px(720), resources.displayMetrics.widthPixels - px(32)), WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL))
        }
        root.addView(ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(wrapped) }, lp(h = 0, weight = 1f))
        // The first fill uses "all" and also highlights that tab.
        fillLedger(tabs, list, days, sel, tradeKinds, moneyKinds)

        dlg.setContentView(root)
        dlg.show()
    }

    /** 按当前筛选给标签上色，再把每天的明细重画一遍。 */
    private fun fillLedger(tabs: Map<String, TextView>, list: LinearLayout, days: List<JSONObject>,
                           sel: String, tradeKinds: Set<String>, moneyKinds: Set<String>) {
        // The selected tab gets a white chip; the others lose their background and turn grey.
        for ((key, v) in tabs) {
            val on = key == sel
            v.setTextColor(if (on) ink else sub)
            v.background = if (on) GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = px(9).toFloat() } else null
        }
        list.removeAllViews()
        for (d in days) {
            // "time" keeps rows that moved minutes, "trade" keeps buys and sells, "money" keeps
            // money kinds with a nonzero amount, and "all" keeps everything; the kept rows are
            // then reversed.
            val its = objects(d.optJSONArray("items")).filter {
                val k = it.optString("kind")
                when (sel) {
                    "time" -> it.optInt("minutes") != 0
                    "trade" -> k in tradeKinds
                    // 「钱」：只要动了钱的那几类，金额为 0 的不算。
                    "money" -> k in moneyKinds && it.optInt("fen") != 0
                    else -> true
                }
            }.reversed()
            // A day with no matching rows is left out entirely, header included.
            if (its.isEmpty()) continue
            list.addView(card(14).apply {
                addView(dayHeader(d))
                its.forEachIndexed { i, it ->
                    if (i > 0) addView(divider().apply { (layoutParams as LinearLayout.LayoutParams).marginStart = px(50) })
                    addView(itemRow(it))
                }
            }, lp(top = 10))
        }
        // Only the empty check looks at the list, so the message appears when no day survived the
        // filter.
        if (list.childCount == 0)
            list.addView(tv(14f, sub).apply { text = "这段时间没有"; gravity = Gravity.CENTER }, lp(top = 30))
    }

    // ===== 更多 =====

    /** 更多：目前只有条件单，菜单上写出有几个在等。 */
    private fun showMore() {
        // The count comes from the last market response and is not refetched.
        val orders = data?.optJSONObject("orders")
        val open = objects(orders?.optJSONArray("open")).size
        // The menu has one entry, so index 0 is the only choice.
        val labels = arrayOf<CharSequence>("条件单" + if (open > 0) "（$open 个在等）" else "")
        AlertDialog.Builder(this).setTitle("更多").setItems(labels) { _, w ->
            when (w) { 0 -> showOrders() }
        }.setNegativeButton("关闭", null).show()
    }

    /**
     * Every call fetches again; a failure keeps the old history, and the result is drawn only if
     * the asset tab is still selected.
     */
    private fun loadHistory() {
        Api.async {
            val h = runCatching { Api.marketHistory() }.getOrNull()
            runOnUiThread { if (!isFinishing && h != null) { history = h; if (tab == "asset") drawAsset() } }
        }
    }

    /**
     * Lists open and recently finished orders from `data`; cancelling closes the dialog and
     * refreshes.
     */
    private fun showOrders() {
        val m = data?.optJSONObject("orders")
        val v = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(24), px(8), px(24), 0) }
        // 撤销之后要把这个对话框关掉
        var dlgHolder: AlertDialog? = null
        // A response without an orders object gets only a message and no way to place orders.
        if (m == null) {
            v.addView(tv(14f, sub).apply { text = "服务器还不支持条件单" })
        } else {
            val open = objects(m.optJSONArray("open"))
            v.addView(tv(14f, sub).apply {
                text = "设好「1 元少到几分钟就卖」「多到几分钟就买」，不用一直盯着，到价自动成交，成交了会通知你。" +
                    "${m.optInt("days", 7)} 天没到价自动作废。"
            })
            for (o in open) {
                val buy = o.optString("direction") == "buy"
                v.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    addView(tv(15f, ink).apply {
                        text = SpannableStringBuilder().apply {
                            append(colored(if (buy) "买" else "卖", if (buy) up else down, bold = true))
                            append("  ${MarketUi.orderText(o)}\n")
                            // drop(5).take(11) keeps month, day, hour and minute of the expiry
                            // time.
                            append(colored("${o.optString("status_text")} · ${o.optString("expires_at").drop(5).take(11)} 过期", sub))
                        }
                    }, lp(0, weight = 1f))
                    // Only orders whose status is "open" get a cancel action.
                    if (o.optString("status") == "open") addView(tv(15f, accent, true).apply {
                        text = "撤销"; setPadding(px(12), px(8), 0, px(8))
                        setOnClickListener {
                            Api.async {
                                // Success and failure both close the dialog and refresh; a failure
                                // also shows its message.
                                val e = runCatching { Api.cancelOrder(o.optLong("id")) }.exceptionOrNull()
                                runOnUiThread {
                                    if (e != null) Toast.makeText(this@MarketActivity, e.message, Toast.LENGTH_LONG).show()
                                    // dlgHolder is set from show() below; a tap can only happen
                                    // once the dialog is showing, so it is already filled.
                                    dlgHolder?.dismiss(); refresh()
                                }
                            }
                        }
                    })
                }, lp(top = 10))
            }
            // Up to three finished orders; filled ones are in ink and the rest are grey.
            for (o in objects(m.optJSONArray("done")).take(3)) {
                val fill = o.optString("status") == "filled"
                v.addView(tv(13f, if (fill) ink else sub).apply {
                    text = "${o.optString("done_at").drop(5).take(11)}  ${MarketUi.orderResult(o)}"
                }, lp(top = 8))
            }
        }
        // 挂单没满才给「挂条件单」按钮。
        val canPlace = m != null && objects(m.optJSONArray("open")).size < m.optInt("max_open", 5)
        // The place button appears only when fewer than max_open orders (5 by default) are open.
        val bld = AlertDialog.Builder(this).setTitle("条件单")
            .setView(ScrollView(this).apply { addView(v) })
            .setNegativeButton("关闭", null)
        // Tapping it closes this dialog and opens the placing dialog.
        if (canPlace) bld.setPositiveButton("＋ 挂条件单") { _, _ -> placeOrder() }
        dlgHolder = bld.show()
    }

    /** 挂条件单：选卖还是买，填「1 元 = 几分钟」和分钟数；下面随输入实时说明会怎样成交。 */
    private fun placeOrder() {
        val p = current ?: return
        val m = data?.optJSONObject("orders")
        // 这次挂单的请求号，一个对话框里提交几次都用它
        val ikey = UUID.randomUUID().toString()
        // The allowed range arrives as prices and is turned into minutes per yuan: the default min
        // of 5 gives an upper bound of 12 minutes, and the default max of 20 gives a lower bound
        // of 3.
        val r = m?.optJSONObject("range")
        val hiMin = 60 / (r?.optDouble("min", 5.0) ?: 5.0)
        val loMin = 60 / (r?.optDouble("max", 20.0) ?: 20.0)
        // 用这个产品自己的现价
        val refPrice = p.optDouble("price", 6.0)
        // The order goes to the product shown when the dialog opened, even if the screen switches
        // product later.
        val prodSym = p.optString("product", "mix")
        // Starts on the sell side; the side buttons change it.
        var buy = false

        val v = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(24), px(8), px(24), 0) }
        v.addView(tv(15f, ink).apply { text = "现在「${p.optString("name", "时间指数")}」${MarketUi.minutesText(refPrice)}" })

        val sellT = tv(16f, ink, true).apply { text = "分钟少了就卖"; gravity = Gravity.CENTER; setPadding(px(6), px(10), px(6), px(10)) }
        val buyT = tv(16f, ink, true).apply { text = "分钟多了就买"; gravity = Gravity.CENTER; setPadding(px(6), px(10), px(6), px(10)) }
        v.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(sellT, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = px(8) })
            addView(buyT, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }, lp(top = 10))

        // The hint shows the range low to high in minutes.
        v.addView(tv(13f, sub).apply { text = "1 元 = 几分钟（${MarketUi.mins(loMin)} ~ ${MarketUi.mins(hiMin)}）" }, lp(top = 12))
        // Decimal input allowed, so rates like 7.5 can be entered.
        val rate = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; textSize = 22f }
        v.addView(rate)
        v.addView(tv(13f, sub).apply { text = "买 / 卖多少分钟" }, lp(top = 8))
        val amt = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            textSize = 22f
            hint = "1~1440"
        }
        v.addView(amt)
        val help = tv(16f, ink, true)
        v.addView(help, lp(top = 10))
        val note = tv(12.5f, sub)
        v.addView(note, lp(top = 4))

        // Reads `buy` when called, not when defined, so each update sees the current side.
        fun update() = updateOrderPanel(sellT, buyT, buy, rate, amt, help, refPrice, p, note)
        sellT.setOnClickListener {
            buy = false
            // Switching sides overwrites the rate with that side's suggestion, discarding what was
            // typed.
            rate.setText(suggestRate(buy, refPrice, loMin, hiMin))
            update()
        }
        buyT.setOnClickListener {
            buy = true
            rate.setText(suggestRate(buy, refPrice, loMin, hiMin))
            update()
        }
        // One watcher serves both fields, so any edit refreshes the help and note lines.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { update() }
        }
        // 进来时先填一个建议价，点开就能挂。
        rate.setText(suggestRate(buy, refPrice, loMin, hiMin))
        // Attached after the first suggested rate is filled in, so the explicit update() below
        // draws the first panel.
        rate.addTextChangedListener(watcher)
        amt.addTextChangedListener(watcher)
        update()

        // A null listener on the positive button is then replaced in onShowListener, so invalid
        // input leaves the dialog open.
        AlertDialog.Builder(this).setTitle("挂条件单").setView(v)
            .setNegativeButton("先不挂", null)
            .setPositiveButton("挂单", null)  // 点击另外接管：输入不对时对话框不关，让人改
            .create().also { dlg ->
                dlg.setOnShowListener {
                    // The button exists only after the dialog is shown, which is why it is fetched
                    // here.
                    val ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                    ok.setOnClickListener {
                        val rateMin = rate.text.toString().toDoubleOrNull()
                        val am = amt.text.toString().toIntOrNull()
                        // A tolerance of 0.005 on either side matches two-decimal display: with a
                        // lower bound of 3.0, 2.996 passes and 2.99 is rejected.
                        if (rateMin == null || rateMin < loMin - 0.005 || rateMin > hiMin + 0.005) {
                            rate.error = "要在 ${MarketUi.mins(loMin)} 到 ${MarketUi.mins(hiMin)} 之间"; return@setOnClickListener
                        }
                        if (am == null || am !in 1..1440) {
                            amt.error = "请输入 1 到 1440 的整数"; return@setOnClickListener
                        }
                        // 请求回来之前不让再点
                        ok.isEnabled = false
                        // 分钟价换回价格，保留两位小数
                        val price = Math.round(60 / rateMin * 100) / 100.0
                        // The rate is turned back into a price with two decimals: 7.5 minutes
                        // gives 8.0 and 7 minutes gives 8.57.
                        Api.async {
                            val e = runCatching {
                                // The same ikey is sent on every submit from this dialog.
                                Api.placeOrder(prodSym, buy, price, am, ikey)
                            }.exceptionOrNull()
                            runOnUiThread {
                                // The button comes back either way; on failure the dialog stays
                                // open for another try.
                                ok.isEnabled = true
                                if (e != null) Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                                else {
                                    Toast.makeText(this, "挂好了：1 元 ${if (buy) "≥" else "≤"} ${MarketUi.mins(rateMin)} 分钟就${if (buy) "买" else "卖"} $am 分钟", Toast.LENGTH_LONG).show()
                                    // Closes only after success and refreshes so the new order
                                    // shows up in `data`.
                                    dlg.dismiss(); refresh()
                                }
                            }
                        }
                    }
                }
            }.show()
    }

    /** 建议价：卖比现价少 5%，买多 5%，夹在允许的范围里；小数点不随系统语言变，好让输入框读回来。 */
    private fun suggestRate(buy: Boolean, p: Double, loMin: Double, hiMin: Double): String =
        "%.2f".format(Locale.ROOT, (p * if (buy) 1.05 else 0.95).coerceIn(loMin, hiMin))

    /** 挂单面板随输入刷新：两个方向按钮的颜色、会怎样成交、最多能买卖多少。 */
    private fun updateOrderPanel(sellT: TextView, buyT: TextView, buy: Boolean, rate: EditText, amt: EditText,
                                 help: TextView, refPrice: Double, p: JSONObject, note: TextView) {
        // Highlights the chosen side: green fill for sell, red fill for buy, soft fill for the
        // other.
        sellT.setTextColor(if (!buy) Color.WHITE else ink)
        buyT.setTextColor(if (!buy) ink else Color.WHITE)
        sellT.background = GradientDrawable().apply { setColor(if (!buy) down else soft); cornerRadius = px(8).toFloat() }
        buyT.background = GradientDrawable().apply { setColor(if (buy) up else soft); cornerRadius = px(8).toFloat() }
        val rateMin = rate.text.toString().toDoubleOrNull()
        val am = amt.text.toString().toIntOrNull()
        help.setTextColor(if (buy) up else down)
        // Estimates are given only for a positive rate and amount; otherwise a prompt for the
        // chosen side is shown.
        help.text = if (rateMin != null && !(rateMin <= 0.0) && am != null && am > 0) {
            when {
                // rateMin is compared directly with refPrice; a sell trigger at or above it, or a
                // buy trigger at or below it, is already met, so the panel suggests trading at
                // once.
                !buy && rateMin >= refPrice -> "现在已经是 ${MarketUi.minutesText(refPrice)}，直接卖就行"
                buy && rateMin <= refPrice -> "现在已经是 ${MarketUi.minutesText(refPrice)}，直接买就行"
                // Buy cost rounds up and sell proceeds round down: 30 minutes at 7 minutes per
                // yuan is 428.57 fen, so 429 to buy and 428 from selling. The 1e-9 nudge keeps
                // exact results such as 375 from moving.
                buy -> "1 元 ≥ ${MarketUi.mins(rateMin)} 分钟就买 $am 分钟，大约花 ¥" +
                    MarketUi.yuan(MarketUi.fen(am, rateMin, true))
                else -> "1 元 ≤ ${MarketUi.mins(rateMin)} 分钟就卖 $am 分钟，大约拿到 ¥" +
                    MarketUi.yuan(MarketUi.fen(am, rateMin, false))
            }
        } else {
            if (buy) "1 元多到几分钟、买多少分钟？" else "1 元少到几分钟、卖多少分钟？"
        }
        // The limit shown is the product's current cap, not what will apply when the order
        // triggers.
        val max = p.optInt(if (buy) "max_buy_minutes" else "max_sell_minutes")
        note.text = "到价时按那一分钟的价格成交，成交了会通知你。挂单不先扣${if (buy) "钱" else "时间"}" +
            "：到价时${if (buy) "零花钱不够、今天买满了" else "时间池里的时间不够"}" +
            "，这一单就作废。现在最多能${if (buy) "买" else "卖"} $max 分钟。"
    }

    // ===== 图表 =====

    private fun buildChart(): WebView {
        // Each call makes a new WebView and marks it not ready until its page has loaded.
        val v = WebView(this)
        chartReady = false
        v.settings.javaScriptEnabled = true
        v.settings.allowFileAccess = false
        v.settings.setSupportZoom(false)
        v.setBackgroundColor(Color.WHITE)
        v.isVerticalScrollBarEnabled = false
        v.isHorizontalScrollBarEnabled = false
        // 图表在滚动容器里，不拦的话划图会把整页的滚动一起带走。
        v.setOnTouchListener { view, _ -> view.parent?.requestDisallowInterceptTouchEvent(true); false }
        v.webViewClient = object : WebViewClient() {
            override fun onPageFinished(webView: WebView?, url: String?) {
                // Replays the latest payload as soon as the page can receive it; render is the
                // page's drawing function.
                chartReady = true
                pendingChart?.let { webView?.evaluateJavascript("render($it)", null) }
            }
        }
        // The chart page ships with the app's assets.
        v.loadUrl("file:///android_asset/market/chart.html")
        return v
    }

    /**
     * The payload is stored first, so it is replayed if the page is not ready; JSON is valid
     * JavaScript, so it can be passed as the argument unquoted.
     */
    private fun drawChart(json: String) {
        pendingChart = json
        if (chartReady) chart.evaluateJavascript("render($json)", null)
    }

    /** 把服务器给的时间当北京时间看；返回 epoch 毫秒，解析不了就是 0。 */
    private fun beijingMillis(at: String): Long {
        // 带时刻的取到分钟；日 K 补到那天 00:00，月 K 补到那月 1 号 00:00。
        val iso = when {
            // "YYYY-MM-DD HH:MM:SS" is cut to minutes with a T, "YYYY-MM" becomes the first of the
            // month, and anything else gets T00:00 appended; an empty string fails to parse and
            // yields 0.
            at.length > 10 -> at.take(16).replace(' ', 'T')
            at.length == 7 -> "${at}-01T00:00"      // 月 K
            else -> "${at}T00:00"                   // 日 K
        }
        // Fixed to Asia/Shanghai, whatever the device's own zone.
        return runCatching {
            LocalDateTime.parse(iso)
                .atZone(Store.ZONE)
                .toInstant().toEpochMilli()
        }.getOrElse { 0L }
    }

    // ===== 成交 =====

    /** 交易面板另起一页；成交回来后重新拉流水和行情。 */
    private val tradePage: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) { ledgerAt = 0; refresh() }
    }

    /**
     * Money falls back to the stored wallet and then to 0; the ledger's time object may be null
     * when passed to TradeActivity.
     */
    private fun trade(buy: Boolean) {
        val p = current ?: return
        val w = data?.optJSONObject("wallet") ?: Store.config.optJSONObject("wallet")
        val money = w?.optInt("balance_fen") ?: 0
        val lt = ledger?.optJSONObject("time")
        // The result comes back through tradePage; RESULT_OK clears ledgerAt and refreshes.
        tradePage.launch(TradeActivity.intent(this, buy, p, lt, money))
    }

    // ===== 小工具 =====

    private fun f2(v: Double) = "%.2f".format(v)

    /**
     * Uses the Unicode minus sign: −15 prints as "−15" and 0 as "0".
     */
    private fun signed(n: Int) = when { n > 0 -> "+$n"; n < 0 -> "−${-n}"; else -> "0" }
    /**
     * Same sign rules for fen, with amounts formatted by MarketUi.yuan; zero prints "¥0".
     */
    private fun signedYuan(fen: Int) = when { fen > 0 -> "+¥${MarketUi.yuan(fen)}"; fen < 0 -> "−¥${MarketUi.yuan(-fen)}"; else -> "¥0" }

    /**
     * Colours the whole string and optionally bolds it; the flags of 0 use the default span
     * behaviour.
     */
    private fun colored(s: String, color: Int, bold: Boolean = false) =
        SpannableStringBuilder(s).apply {
            setSpan(ForegroundColorSpan(color), 0, s.length, 0)
            if (bold) setSpan(StyleSpan(Typeface.BOLD), 0, s.length, 0)
        }

    /** 价格换成「1 元 = 几分钟」；没有价格时用成本线的值。 */
    private fun scaled(base: Double, value: Double) = if (value > 0) 60 / value else base
}

/*
 * Turns the wallet's market settings and conditional-order JSON into short kid-facing lines that
 * always speak in minutes per 1 yuan, and announces orders that have ended. Prices pass through
 * mins, which rounds to two decimals and strips trailing zeros. Order trigger values are converted
 * with fromHour first, and fen amounts with yuan. noticeOrders keeps an id list in
 * Store.noticedOrders so each ended order is announced once, by toast and, when allowed, by a
 * notification that opens MarketActivity.
 */
package cn.weltevo.kidlock

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import kotlin.math.abs

/**
 * 给孩子看的行情：把汇率翻成孩子一眼能懂的话——1 元 = 多少分钟。
 */
object MarketUi {

    /**
     * Notification channel id, created by noticeOrders before its first post if it does not exist
     * yet.
     */
    private const val CHANNEL = "market"

    /** 钱包里的行情配置，未开启时返回 null。 */
    fun market(): JSONObject? = Store.config.optJSONObject("wallet")?.optJSONObject("market")?.takeIf { it.optBoolean("enabled") }

    /** 价格不保留无意义的尾巴：6.00→6。 */
    fun priceText(p: Double): String =
        if (p == Math.floor(p)) "${p.toInt()}" else "%.2f".format(p).trimEnd('0').trimEnd('.')

    /** 1 元 = mins(p) 分钟：四舍五入保留两位小数。 */
    fun mins(price: Double) = priceText(Math.round(price * 100) / 100.0)

    fun minutesText(price: Double) = "1 元 = ${mins(price)} 分钟"

    /** 首页卡片：现在 1 元 = X 分钟。 */
    fun cardLine(m: JSONObject): String {
        // Price defaults to 6 when missing. Example: price 6 and change_pct 10 give yesterday 6 ×
        // 1.1 = 6.6, so the line reads 现在 1 元 = 6 分钟 · 昨天 6.6 分钟. A change under 0.05 percent
        // either way omits the yesterday part, and stale_minutes of 10 or more appends the pause
        // note.
        val price = m.optDouble("price", 6.0)
        val pct = m.optDouble("change_pct", 0.0)
        val stale = if (m.optInt("stale_minutes") >= 10) " · 行情暂停更新" else ""
        val chg = if (abs(pct) >= 0.05) " · 昨天 ${mins(yesterdayMins(price, pct))} 分钟" else ""
        return "现在 ${minutesText(price)}$chg$stale"
    }

    /**
     * Fen to yuan text: 300 gives 3, while 250 gives 2.50 with both decimals kept.
     */
    fun yuan(fen: Int): String =
        if (fen % 100 == 0) "${fen / 100}" else "%.2f".format(fen / 100.0)

    /** What minutes cost (buy, rounded up) or bring (sell, rounded down) in fen at rate minutes per yuan. */
    fun fen(minutes: Int, rate: Double, buy: Boolean): Int =
        if (buy) Math.ceil(minutes * 100 / rate - 1e-9).toInt() else Math.floor(minutes * 100 / rate + 1e-9).toInt()

    fun open(a: Activity) = a.startActivity(Intent(a, MarketActivity::class.java))

    /** "1元 ≥ 8 分钟就买" 这种：把触发价和方向翻回孩子一眼能懂的话，数字一律用分钟不用小时。 */
    fun orderText(o: JSONObject): String {
        val buy = o.optString("direction") == "buy"
        val prod = o.optString("product")
        // Mixed orders show no product name; a non-empty name gets a trailing space so it sits
        // before 1 元.
        val name = if (prod == "mix") "" else o.optString("product_name").let { if (it.isEmpty()) "" else "$it " }
        // Trigger 10 becomes 60 / 10 = 6, read as ≥ 6 分钟 for a buy order and ≤ for any other
        // direction.
        return "${name}1 元 ${if (buy) "≥" else "≤"} ${mins(fromHour(o.optDouble("trigger")))} 分钟就${if (buy) "买" else "卖"} ${o.optInt("minutes")} 分钟"
    }

    /** 把一条"已结束"的条件单翻成成交/没成交/过期的人话。 */
    fun orderResult(o: JSONObject): String {
        val buy = o.optString("direction") == "buy"
        val status = o.optString("status")
        return when (status) {
            "filled" -> "✅ 条件单成交：" + (if (buy) "花 ¥${yuan(o.optInt("fill_fen"))} 买了 ${o.optInt("minutes")} 分钟" else
                "${o.optInt("minutes")} 分钟换了 ¥${yuan(o.optInt("fill_fen"))}") + "（${minutesText(o.optDouble("fill_price"))}）"
            "expired" -> "⌛ 条件单过期了：${orderText(o)}"
            "failed" -> "⚠️ 条件单${o.optString("reason")}"
            else -> "条件单${o.optString("status_text")}：${orderText(o)}"
        }
    }

    /** 条件单有结果时提醒孩子——Toast + 系统通知。按条件单 id 去重。 */
    fun noticeOrders(ctx: Context, done: List<JSONObject>) {
        // Only these three end states are announced; other statuses in done are ignored.
        val results = done.filter { it.optString("status") in setOf("filled", "failed", "expired") }
        val seen = Store.noticedOrders?.split(',')?.mapNotNull { it.toLongOrNull() }?.toSet()
        val ids = results.map { it.optLong("id") }
        // With no stored list yet, the current results are only recorded, so orders that ended
        // before the first call are never announced.
        if (seen == null) { Store.noticedOrders = ids.joinToString(","); return }
        val fresh = results.filter { it.optLong("id") !in seen }
        if (fresh.isEmpty()) return
        // New ids go after the old ones and only the last 60 are kept, dropping the oldest.
        Store.noticedOrders = (seen + fresh.map { it.optLong("id") }).toList().takeLast(60).joinToString(",")
        val text = fresh.joinToString("\n") { orderResult(it) }
        Handler(Looper.getMainLooper()).post { Toast.makeText(ctx.applicationContext, text, Toast.LENGTH_LONG).show() }

        // On API 33 and above, without POST_NOTIFICATIONS the toast is the only notice.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "时间行情", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "条件单到价成交、没成交、过期的提醒" })
        }
        val tap = PendingIntent.getActivity(ctx, 9, Intent(ctx, MarketActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (fresh.any { it.optString("status") == "filled" }) "📈 条件单成交了" else "📈 条件单有变化")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(tap).build()
        // A fixed id makes a newer batch replace the previous notification; runCatching swallows
        // any failure from notify.
        runCatching { nm.notify(7101, n) }
    }

    /** 小时价换成 1 元 = 多少分钟；没有有效价格时按 6 分钟。 */
    fun fromHour(hourValue: Double): Double = if (hourValue > 0.0) 60 / hourValue else 6.0

    /** 把日涨跌百分比换回"昨天 1 元 = ?分钟"。 */
    fun yesterdayMins(price: Double, pct: Double): Double = price * (1 + pct / 100.0)
}

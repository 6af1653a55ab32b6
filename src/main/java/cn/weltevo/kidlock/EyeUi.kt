/*
 * Formats screen-time data for display. appsOf turns a JSON map of package to seconds into a list
 * sorted longest first, and fillApps renders up to five of those as rows with proportional bars.
 * The other functions build duration, clock, rest-offset and rest-countdown strings. Labels and
 * icons are memoised per package in process-wide maps that are never cleared.
 */
package cn.weltevo.kidlock

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.json.JSONObject

object EyeUi {
    private val labelCache = HashMap<String, String>()
    private val iconCache = HashMap<String, Drawable?>()
    fun label(ctx: Context, pkg: String) = labelCache.getOrPut(pkg) { SubApps.label(ctx, pkg) }
    /**
     * getOrPut treats a stored null as missing, so a package whose icon lookup returns null is
     * looked up again on every call.
     */
    private fun icon(ctx: Context, pkg: String) = iconCache.getOrPut(pkg) { SubApps.icon(ctx, pkg) }

    /**
     * Only positive values are kept, and optLong reads non-numeric values as 0, so those entries
     * drop out. A null object gives an empty list.
     */
    fun appsOf(o: JSONObject?): List<Pair<String, Long>> =
        o?.let { js -> js.keys().asSequence().map { it to js.optLong(it) }
            .filter { it.second > 0 }.sortedByDescending { it.second }.toList() } ?: emptyList()

    /**
     * Rounds to the nearest minute: 89 s gives 1 minute, and 3690 s gives 62 minutes, shown as 1
     * hour 2 minutes. An input of 0 falls through to "0 分钟" because the first branch starts at 1.
     */
    fun dur(sec: Long): String {
        val m = (sec + 30) / 60
        return when {
            sec in 1..29 -> "不到 1 分钟"
            m >= 60 && m % 60 > 0 -> "${m / 60}小时${m % 60}分"
            m >= 60 -> "${m / 60}小时"
            else -> "$m 分钟"
        }
    }

    fun hm(ms: Long): String { val d = Store.zoned(ms); return "%02d:%02d".format(d.hour, d.minute) }

    /** 分 App 用时：每 App 一行（图标+名字+时长）+ 下面一条按比例长的条 */
    fun fillApps(box: LinearLayout, apps: List<Pair<String, Long>>, total: Long) {
        box.removeAllViews()
        val ctx = box.context
        val rows = ArrayList<Triple<String?, String, Long>>()
        for ((pkg, sec) in apps.take(5)) rows.add(Triple(pkg, label(ctx, pkg), sec))
        if (apps.size > 5) {
            // Apps past the fifth are merged into one row with their seconds summed, so they still
            // count toward the bar scale.
            rows.add(Triple(null, "其他 ${apps.size - 5} 个 App", apps.drop(5).sumOf { it.second }))
        }
        // 总时长里扣掉所有已记到 App 的部分，剩下的单列一行
        val unknown = total - apps.sumOf { it.second }
        // This is negative when the per-app sum exceeds total, and then no row is added. Leftovers
        // under a minute are also hidden.
        if (unknown >= 60) rows.add(Triple(null, "更早的（没记是哪个 App）", unknown))
        // Bars are scaled against the sum of the shown rows, not total, with a floor of 1 to avoid
        // dividing by zero. For example, rows of 600 s and 300 s give bars of 666 and 333 out of
        // 1000.
        val max = maxOf(1L, rows.sumOf { it.third })
        val d = ctx.resources.displayMetrics.density
        rows.forEachIndexed { i, (pkg, name, sec) ->
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            row.addView(ImageView(ctx).apply {
                // The merged and unattributed rows have no package, so they get the generic icon.
                if (pkg != null) setImageDrawable(icon(ctx, pkg)) else setImageResource(R.drawable.ic_time)
            }, LinearLayout.LayoutParams((26 * d).toInt(), (26 * d).toInt()))
            row.addView(TextView(ctx).apply {
                text = name; textSize = 15f; maxLines = 1
                ellipsize = TextUtils.TruncateAt.END; setTextColor(ContextCompat.getColor(ctx, R.color.text))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = (10 * d).toInt() })
            row.addView(TextView(ctx).apply {
                text = dur(sec); textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.accent))
            })
            box.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { if (i > 0) topMargin = (10 * d).toInt() })
            val bar = LinearProgressIndicator(ctx).apply {
                this.max = 1000
                trackThickness = (6 * d).toInt(); trackCornerRadius = (3 * d).toInt()
                setIndicatorColor(ContextCompat.getColor(ctx, R.color.accent))
                setTrackColor(ContextCompat.getColor(ctx, R.color.ring_track))
                setProgressCompat((sec * 1000 / max).toInt().coerceIn(0, 1000), false)
            }
            box.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (4 * d).toInt(); marginStart = (36 * d).toInt()
            })
        }
    }

    /** "从 10:05 开始算，中间关屏、回桌面休息过 23 分钟，抵掉了 40 分钟" */
    fun fromText(from: Long, pausedSec: Long, rest: Int, every: Int): String {
        val lead = if (from > 0) "从 ${hm(from)} 开始算" else "这一轮"
        if (pausedSec < 30) return "$lead，中间没停下来休息过"
        // Scales paused time by every/rest. For example, 600 s paused with every 20 and rest 5
        // gives an offset of 2400 s, or 40 minutes.
        val offset = if (rest > 0 && every > 0) pausedSec * every / rest else pausedSec
        return "$lead，中间关屏、回桌面休息过 ${dur(pausedSec)}，抵掉了 ${dur(offset)}"
    }

    /** 休息倒计时进度 + 文案 */
    fun restProgress(restFrom: Long, restUntil: Long, now: Long = Store.now()): Pair<Int, String> {
        // Clamping done into 0..total keeps the per-mille progress between 0 and 1000 even if now
        // falls outside the window.
        val total = maxOf(1L, restUntil - restFrom)
        val done = (now - restFrom).coerceIn(0, total)
        val remain = restUntil - now
        if (remain <= 0) return 1000 to "休息好啦！可以继续玩了 🎉"
        // Both branches round up, so 61 000 ms left reads as 2 minutes, while elapsed time on the
        // next line rounds down.
        val left = if (remain < 60_000) "还要 ${(remain + 999) / 1000} 秒"
            else "还要 ${(remain + 59_999) / 60_000} 分钟"
        val past = if (done < 60_000) "刚开始休息" else "已经休息 ${done / 60_000} 分钟"
        return (done * 1000 / total).toInt() to "$past · $left"
    }
}

/*
 * Reads today's study plan and the mistake-review block from Store.config and turns them into a
 * one-line summary, a once-a-day automatic opening of StudyActivity, and time-based reminders. All
 * times are minutes since midnight from Store.zoned(), compared with plan fields such as
 * plan_from, bedtime and each reminder's at. Per-day markers in the "study" SharedPreferences keep
 * repeated checks on the same day quiet. Both reminder checks end in notify, which posts to the
 * "study" channel, and then show a Toast posted to the main looper.
 */
package cn.weltevo.kidlock

import android.Manifest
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
import java.net.URLEncoder
import org.json.JSONObject

// 学习计划：规定时刻自动打开计划页，到点提醒计划里的事和错题复习。
object Study {

    private const val PREFS = "study"
    private const val CHANNEL = "study"

    /**
     * 孩子端页面地址：query 带时间戳，#t= 带当前设备令牌。
     */
    fun pageUrl(page: String): String {
        // Trailing slashes are removed so that a path such as "/kid/mistakes.html" joins with
        // exactly one slash.
        val s = Store.server.trimEnd('/')
        // The seconds timestamp changes the query on each call, and the token goes in the
        // fragment, which browsers do not send to the server.
        val v = System.currentTimeMillis() / 1000
        return "$s$page?v=$v#t=" + URLEncoder.encode(Store.token ?: "", "UTF-8")
    }

    private fun sp(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 配置里的今日计划（没有则返回 null） */
    fun info(): JSONObject? {
        val s = Store.config.optJSONObject("study") ?: return null
        // An empty object, or one whose "day" is missing or empty, counts as no plan.
        return if (s.length() > 0 && s.optString("day").isNotEmpty()) s else null
    }

    private fun nowMin(): Int {
        val z = Store.zoned()
        // For example, 19:30 gives 19 * 60 + 30 = 1170.
        return z.hour * 60 + z.minute
    }

    /** 计划状态的一句话摘要。 */
    fun summary(): String? {
        val s = info() ?: return null
        if (s.optString("day") != Store.today()) return "打开看看今天要做什么"
        val status = s.optString("status")
        if (status == "saved") {
            // Reminders are searched in array order, and one started up to 5 minutes ago still
            // counts as next: at 1166 qualifies when now is 1170.
            val next = s.optJSONArray("reminders")?.objects()?.firstOrNull {
                it.optInt("at") >= nowMin() - 5
            }
            return if (next != null) "下一个：${Policy.fmt(next.optInt("at"))} ${next.optString("title")}"
            else "计划排好了，点开打卡"
        }
        return if (status == "skipped") "今天没做计划，点开还能排" else "还没排今天的计划，3 分钟排好它"
    }

    /**
     * 在 plan_from 到 bedtime 之间还没排计划 → 自动把计划页弹出来。
     * 当天只弹一次。
     */
    fun maybeAutoOpen(ctx: Context) {
        val s = info() ?: return
        val today = Store.today()
        if (s.optString("day") != today) return
        if (s.optString("status") !in setOf("none", "draft")) return
        // A missing plan_from or bedtime defaults to 1440, which nowMin (at most 1439) never
        // reaches. A missing plan_from therefore never opens the page, and a missing bedtime
        // allows it until midnight.
        val from = s.optInt("plan_from", 24 * 60)
        if (nowMin() < from || nowMin() >= s.optInt("bedtime", 24 * 60)) return
        val p = sp(ctx)
        if (p.getString("auto_day", "") == today) return   // 今天弹过一次就不再弹
        // The marker is saved before opening, so a failed open is swallowed by runCatching and not
        // retried that day.
        p.edit().putString("auto_day", today).apply()
        runCatching { StudyActivity.open(ctx) }
    }

    /** 到点提醒：到点 15 分钟内、还没提醒过的计划项弹通知 + Toast。 */
    fun checkReminders(ctx: Context) {
        val s = info() ?: return
        val today = Store.today()
        if (s.optString("day") != today || s.optString("status") != "saved") return
        val p = sp(ctx)
        val key = "reminded_" + today
        // The stored set is copied into a mutable set before ids are added to it.
        val done = p.getStringSet(key, emptySet())!!.toMutableSet()
        val now = nowMin()
        val due = s.optJSONArray("reminders")?.objects()?.filter {
            val at = it.optInt("at")
            // Each item is due for 15 minutes: an item at 1170 fires once between 1170 and 1184.
            now >= at && now < at + 15 && it.optString("id") !in done
        } ?: return
        if (due.isEmpty()) return
        due.forEach { done.add(it.optString("id")) }
        p.edit().apply {
            // 顺手清掉非今天的提醒记录，防 SP 越积越多
            p.all.keys.filter { it.startsWith("reminded_") && it != key }.forEach { remove(it) }
            putStringSet(key, done)
        }.apply()
        // Every due id is already marked as reminded, so the earlier items in this batch are never
        // shown.
        val r = due.last()   // 同一轮多条只弹最后那条
        val msg = "${Policy.fmt(r.optInt("at"))} 到了：${r.optString("title")}"
        notify(ctx, "该做计划里的下一件事啦", msg)
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx.applicationContext, "⏰ $msg", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 错题复习提醒：到点（服务器 remind_at）还有待复习错题 → 一天一次，通知 + Toast。
     */
    fun checkReviewReminder(ctx: Context) {
        val r = Store.config.optJSONObject("review") ?: return
        if (!r.has("remind_at") || r.isNull("remind_at")) return   // 服务器没给提醒时刻
        val due = r.optInt("due")
        val now = nowMin()
        // With remind_at 1200 and due 3, this fires at most once a day, between 20:00 and 21:59.
        if (due <= 0 || now < r.optInt("remind_at") || now >= 22 * 60) return  // 22 点后别吵
        val today = Store.today()
        val p = sp(ctx)
        if (p.getString("review_day", "") == today) return
        p.edit().putString("review_day", today).apply()
        val done = r.optInt("today_done")
        val msg = if (done > 0) "今天已经做了 $done 道，还有 $due 道错题等你复习"
        else "今天有 $due 道错题要复习，做对了离掌握又近一步"
        notify(ctx, "该复习错题啦 📒", msg, isMistake = true)
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx.applicationContext, "📒 $msg", Toast.LENGTH_LONG).show()
        }
    }

    private fun notify(ctx: Context, title: String, text: String, isMistake: Boolean = false) {
        // On API 33+ without the notification permission, nothing is posted, but the callers'
        // Toast still appears.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // 没有渠道就先建一个
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "学习计划提醒", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "学习计划到点、错题复习的提醒" }
            )
        // 点通知直接打开 StudyActivity
        val open = Intent(ctx, StudyActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (isMistake) open.putExtra("page", "/kid/mistakes.html")
        // Request codes 7 and 8 keep the two PendingIntents apart, so FLAG_UPDATE_CURRENT on one
        // cannot overwrite the "page" extra of the other.
        val pi = PendingIntent.getActivity(
            ctx, if (isMistake) 8 else 7, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Fixed ids make a new plan reminder replace the previous one, while the review notice
        // stays separate.
        runCatching { nm.notify(if (isMistake) 7002 else 7001, n) }
    }
}

/*
 * Builds the child-side bottom sheet for asking parents to add back minutes, and renders and
 * withdraws such requests. Requests are read from the `time_requests` array in `Store.config`, and
 * `pendingCount` limits how many sheets can be opened. `open` builds its views in code and keeps
 * the chosen app and its seconds used in local variables that the chip listeners write and the
 * submit handler reads. Both submitting and withdrawing run the API call followed by `Api.sync`
 * inside `Api.async`, then return to the UI thread to update views and call the caller's callback.
 */
package cn.weltevo.kidlock

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.UUID
import org.json.JSONObject

/**
 * 孩子侧 · "找爸爸妈妈补时间"。
 *
 * 孩子挑用了时间的 App、写个原因、选要补几分钟，提交给爸爸妈妈处理。
 *
 * open(activity, onDone) —— 弹底部面板；提交成功后回调 onDone。
 */
object TimeRequestUi {

    /** 最多同时等待处理的申请数。 */
    const val MAX_PENDING = 3

    /** 原因预设(点一下就填进输入框，也还能改)。 */
    private val REASONS = listOf("看作业视频", "交作业、打卡", "上网课", "查学习资料", "和同学讨论作业")

    /** 补多少分钟的预设按钮。 */
    private val MINUTES = listOf(10, 20, 30, 45, 60)

    /** 配置里的补时间申请列表。 */
    fun list(): List<JSONObject> = objects(Store.config.optJSONArray("time_requests"))

    /** 还在等爸爸妈妈看的申请数。 */
    fun pendingCount(): Int = list().count { it.optString("status") == "pending" }

    /**
     * 一单申请渲染成孩子页一行：主标题是"补的多少 · 哪个 App · 干了什么"，
     * 副标题是状态那句话 + 什么时候提的。
     */
    fun lines(a: Activity, q: JSONObject): Pair<String, String> {
        // A missing or empty package means the request names no app, so the title leaves that part
        // out.
        val pkg = q.optString("app_pkg").ifEmpty { null }
        val app = pkg?.let { SubApps.label(a, it) }
        val min = q.optInt("minutes")
        // 标题：N 分钟 · App(没 App 不带它) · 原因。
        val head = "$min 分钟" + (if (app != null) " · $app" else "") + " · ${q.optString("reason")}"
        // Takes characters 11 to 15 of the timestamp, which is HH:MM for a value shaped like
        // YYYY-MM-DD HH:MM:SS. Strings shorter than 16 characters show no time.
        val hm = q.optString("created_at").let { if (it.length >= 16) it.substring(11, 16) else "" }
        // The date is shown only when it differs from today, so today's requests carry the time
        // alone.
        val day = q.optString("day").let { if (it.isNotEmpty() && it != Store.today()) it else null }
        // Drops the first five characters, so a YYYY-MM-DD day becomes MM-DD.
        val dayTag = if (day != null) "${day.substring(5)} " else ""
        val by = q.optString("decided_by_name").ifEmpty { "爸爸妈妈" }
        // 回复：有就接在状态后面，没有就只说结果。
        val reply = q.optString("reply").trim().let { if (it.isNotEmpty()) "：$it" else "" }
        // Any status not listed renders as an empty status text.
        val status = when (q.optString("status")) {
            "pending" -> "⏳ 等爸爸妈妈看"
            "approved" -> "✅ $by 同意了，补了 ${q.optInt("granted")} 分钟$reply"
            "rejected" -> "🙅 $by 没有同意$reply"
            "canceled" -> "已撤回"
            else -> ""
        }
        // The second line always ends with the time and 申请, e.g. a pending request from another
        // day reads "⏳ 等爸爸妈妈看 · MM-DD HH:MM 申请".
        return head to "$status · $dayTag$hm 申请"
    }

    /**
     * 孩子撤回一条申请：确认后调 cancelTimeRequest 并同步，完成后提示并回调 done。
     */
    fun cancel(a: Activity, q: JSONObject, done: () -> Unit) {
        // Nothing happens until the positive button is tapped; the negative button only closes the
        // dialog.
        AlertDialog.Builder(a)
            .setTitle("撤回这个申请？")
            .setMessage("撤回后爸爸妈妈就看不到了，想补的话可以重新申请。")
            .setNegativeButton("不撤回", null)
            .setPositiveButton("撤回") { _, _ ->
                Api.async { val e = runCatching { Api.cancelTimeRequest(q.optLong("id")); Api.sync(a, null) }.exceptionOrNull()
                    // The toast shows the exception message if there is one, otherwise the success
                    // text, and `done` is called either way.
                    a.runOnUiThread { Toast.makeText(a, e?.message ?: "已撤回", Toast.LENGTH_SHORT).show(); done() }
                }
            }.show()
    }

    /**
     * Opens the request sheet unless the pending limit is reached. `done` runs only after a
     * successful submit and sync.
     */
    fun open(a: Activity, done: () -> Unit) {
        // 待处理的申请已满就不再开面板。
        if (pendingCount() >= MAX_PENDING) {
            // The toast shows and the method returns before any view is built.
            Toast.makeText(a, "已经有 $MAX_PENDING 个申请在等爸爸妈妈看了，先等一等吧", Toast.LENGTH_LONG).show()
            return
        }

        // Sizes are given in dp and converted to pixels with the screen density, e.g. 20 at
        // density 2.0 gives 40 px.
        val d = a.resources.displayMetrics.density
        fun px(i: Int) = (i * d).toInt()
        val textColor = ContextCompat.getColor(a, R.color.text)
        val text2 = ContextCompat.getColor(a, R.color.text2)
        // Generated once per sheet, so a retry after a failed submit in the same sheet sends the
        // same identifier.
        val idem = UUID.randomUUID().toString()  // 本次面板的申请标识，随申请一起提交

        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(px(20), px(20), px(20), px(28)) }
        // Builds a full-width text row with an optional bold face and a top margin in dp.
        fun area(txt: String, sp: Float, color: Int, bold: Boolean = false, mt: Int = 0) = TextView(a).apply {
            this.text = txt; textSize = sp; setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = px(mt) }
        }
        // With single selection, checking one chip in a group unchecks the others.
        fun group() = ChipGroup(a).apply {
            isSingleSelection = true
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = px(8) }
        }
        fun chip(label: String) = Chip(a).apply {
            text = label; isCheckable = true; isCheckedIconVisible = false
            // 选中时用强调色底 + 白字，未选中用浅底 + 正文色。
            setChipStrokeWidth(0f)
            // The empty state array matches every state, so the checked entry must come first or
            // it would never be used.
            val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            setChipBackgroundColor(ColorStateList(states, intArrayOf(
                ContextCompat.getColor(a, R.color.accent), ContextCompat.getColor(a, R.color.block_bg))))
            setTextColor(ColorStateList(states, intArrayOf(Color.WHITE, ContextCompat.getColor(a, R.color.text))))
        }

        col.addView(area("📮 找爸爸妈妈补时间", 20f, textColor, bold = true))
        col.addView(area("用算时间的 App 做作业、学习用掉了时间（比如在微信里看作业视频），可以申请补回来。爸爸妈妈同意了，时间就回到时间池。", 13f, text2, mt = 6))

        // 1) 哪个 App 用了时间：只列今天用了至少 1 分钟、不豁免、不在始终可用名单、且能启动的 App，
        //  按用时从多到少取前 6 个。
        var appPkg: String? = null     // null = 不带 App
        // The submit check reads this to cap the minutes requested.
        var usedSec = 0L               // 选中 App 今天的用时(秒)；不带 App 时为 0
        col.addView(area("1. 时间花在哪个 App 上？", 15f, textColor, bold = true, mt = 18))
        val exempt = Dialogs.exemptOf(a)
        val always = Policy.alwaysApps()
        val usage = Store.usage(Store.today())
        // Keeps today's apps with at least 60 seconds that are not exempt, not always-allowed and
        // launchable. The rest are sorted by seconds used, most first, and the first six are
        // taken.
        val cands = usage.filter { (pkg, sec) ->
            sec >= 60 && !exempt(pkg) && pkg !in always && SubApps.launchIntent(a, pkg) != null
        }.entries.sortedByDescending { it.value }.take(6)
        col.addView(group().apply {
            // Each label shows the app name and its time from `fmt`, e.g. 1830 seconds becomes
            // 31分钟.
            for ((pkg, sec) in cands) addView(chip("${SubApps.label(a, pkg)} · ${fmt(sec)}").apply {
                // `isChecked` already reflects the toggle, so unchecking the chip clears both the
                // app and the seconds.
                setOnClickListener { appPkg = if (isChecked) pkg else null; usedSec = if (isChecked) sec else 0 }
            })
            // Choosing this chip sends the request without an app, which also removes the cap
            // based on minutes used.
            addView(chip("不是这些 / 不是今天的").apply {
                setOnClickListener { appPkg = null; usedSec = 0 }
            })
        })

        // 2) 补多少分钟：点预设就填进输入框，也可以自己写。
        col.addView(area("2. 补多少分钟？", 15f, textColor, bold = true, mt = 16))
        val need = EditText(a).apply {
            inputType = InputType.TYPE_CLASS_NUMBER; hint = "也可以自己写（1~240）"; isSingleLine = true
        }
        col.addView(group().apply {
            for (m in MINUTES) addView(chip("$m 分钟").apply {
                // Only checking a chip fills the field; unchecking leaves the typed value as it
                // is.
                setOnClickListener { if (isChecked) need.setText(m.toString()) }
            })
        })
        col.addView(need)

        // 3) 用来做什么：预设点上就填进输入框。
        col.addView(area("3. 用来做什么了？", 15f, textColor, bold = true, mt = 16))
        val reason = EditText(a).apply { hint = "说一说，比如：看语文朗读视频"; isSingleLine = false; maxLines = 3 }
        col.addView(group().apply {
            for (r in REASONS) addView(chip(r).apply {
                setOnClickListener { if (isChecked) reason.setText(r) }
            })
        })
        col.addView(reason)

        // Starts hidden and is shown only while there is a validation or submit error.
        val err = area("", 13f, ContextCompat.getColor(a, R.color.state_red), mt = 8)
        err.visibility = View.GONE
        col.addView(err)

        val submit = MaterialButton(a).apply {
            text = "交给爸爸妈妈"; textSize = 17f; minHeight = px(56); cornerRadius = px(28)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = px(16) }
        }
        col.addView(submit)
        col.addView(area("爸爸妈妈会在手机上看到。同意了这里会提醒你；最多同时等 $MAX_PENDING 个申请。", 12f, text2, mt = 8).apply { gravity = Gravity.CENTER })

        val sheet = BottomSheetDialog(a)
        // 包一层 ScrollView，内容超出面板高度时可以滚动。
        val scroll = ScrollView(a).apply { setBackgroundColor(ContextCompat.getColor(a, R.color.card)); addView(col) }
        sheet.setContentView(scroll)
        // Opens fully expanded, and skipping the collapsed state means dragging down goes straight
        // to hidden.
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.behavior.skipCollapsed = true
        submit.setOnClickListener {
            // An empty or non-numeric field gives null, which fails the first check.
            val m = need.text.toString().trim().toIntOrNull()
            val why = reason.text.toString().trim()
            // 选中 App 今天的用时向上取整到分钟，补的分钟不能超过它。
            val usedMin = ((usedSec + 59) / 60).toInt()
            // Checks run in order and only the first failing message is shown. With 61 seconds
            // used, `usedMin` is (61+59)/60 = 2, so 3 minutes is refused but 2 is allowed.
            val msg = when {
                m == null || m !in 1..240 -> "补多少分钟？要 1~240 分钟"
                // appPkg is a captured var, so it cannot be smart-cast and needs an explicit
                // non-null read.
                appPkg != null && m > usedMin -> "${SubApps.label(a, appPkg!!)}今天才用了 $usedMin 分钟，补的不能比这个多"
                why.isEmpty() -> "说一说这些时间用来做什么了"
                else -> null
            }
            err.text = msg ?: ""
            err.visibility = if (msg == null) View.GONE else View.VISIBLE
            // Stops here so nothing is sent while any message is showing.
            if (msg != null) return@setOnClickListener

            // The button stays disabled while the request is in flight, which blocks a second tap.
            submit.isEnabled = false; submit.text = "正在交给爸爸妈妈…"
            // `m` is non-null here because validation rejected null. The sync runs only if
            // `requestTime` did not throw.
            Api.async { val e = runCatching { Api.requestTime(m!!, why, appPkg, idem); Api.sync(a, null) }.exceptionOrNull()
                a.runOnUiThread {
                    // On success the sheet closes and `done` runs. On failure the sheet stays open
                    // with the button restored and the error shown.
                    if (e == null) {
                        sheet.dismiss(); Toast.makeText(a, "交给爸爸妈妈了，同意后时间会回到时间池", Toast.LENGTH_LONG).show()
                        done()
                    } else {
                        submit.isEnabled = true; submit.text = "交给爸爸妈妈"
                        err.text = e.message ?: "没交上，检查一下网络再试"; err.visibility = View.VISIBLE
                    }
                }
            }
        }
        sheet.show()
    }

    /** 秒数格式化成"X小时Y分"或"X分钟"(四舍五入到分钟)。 */
    private fun fmt(sec: Long): String {
        // Adds 30 seconds before dividing to round to the nearest minute: 89 seconds gives 1 and
        // 90 gives 2.
        val min = (sec + 30) / 60
        // 3660 seconds is 61 minutes and reads 1小时1分; exactly 3600 seconds reads 1小时 with no
        // minutes part.
        return if (min >= 60) "${min / 60}小时${if (min % 60 > 0) "${min % 60}分" else ""}" else "${min}分钟"
    }
}

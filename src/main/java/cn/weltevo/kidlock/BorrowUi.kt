/*
 * Fills one shared card layout for both borrowing and repaying minutes, without applying the
 * change itself. info gathers available and owed minutes from Policy, and options turns a maximum
 * into button amounts. bind and bindRepay write the card text through header, then rebuild the
 * buttons, which hand the picked minutes to the caller's onPick. status shows a message and can
 * grey out the buttons, and header hides that message again on the next bind.
 */
package cn.weltevo.kidlock

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton

/** 「借/还时间」卡片：只管「展示什么」，怎么生效给调用方定。
 *  卡片两用——借和还。 */
object BorrowUi {

    /**
     * Holds the available and owed minutes, narrowed from Policy's values with toInt.
     */
    data class Info(val avail: Int, val owed: Int)

    fun info(exempt: (String) -> Boolean): Info {
        val today = Store.today()
        return Info(
            Policy.borrowAvailable(today, exempt).toInt(),
            Policy.owedMinutes().toInt(),
        )
    }

    /** 选项：≤20 基数 5；>20 基数 10。去掉 ≥max 的，再附「全部」一档，最多四个。 */
    fun options(max: Int): List<Int> {
        // A zero or negative maximum gives no options, and buttons then shows the empty text.
        if (max <= 0) return emptyList()
        val base = if (max <= 20) listOf(5, 10, 15) else listOf(10, 20, 30)
        // Keeps the base steps below max and appends max itself. For example, 12 gives [5, 10,
        // 12], 20 gives [5, 10, 15, 20], 50 gives [10, 20, 30, 50] and 3 gives [3].
        return (base.filter { it < max } + max).distinct().takeLast(4)
    }

    /** 同一张卡片皮肤：借（统计=可借/欠着，按钮=选时长）。 */
    fun bind(card: View, info: Info, onPick: (Int) -> Unit) {
        header(card, "🐷", "向存钱罐借一点",
            "点一下就借到，分钟直接放进时间池",
            "还能借", "${info.avail} 分钟", "现在欠着",
            if (info.owed > 0) "${info.owed} 分钟" else "不欠",
            "借的分钟直接放进时间池。\n欠着的，等池子里有时间了点「还」就行。")
        buttons(card, options(info.avail),
            if (info.owed > 0) "欠到上限啦，先还一些再借吧" else "今天不能借哦", onPick)
    }

    /** 还的对偶卡：统计=欠着/池子里有，按钮=选还多少。 */
    fun bindRepay(card: View, owed: Int, poolLeft: Int, onPick: (Int) -> Unit) {
        header(card, "🪙", "还给存钱罐",
            "从时间池里拿分钟出来还",
            "现在欠着", "$owed 分钟", "池子里有", "$poolLeft 分钟",
            "还了以后又可以借啦。")
        // Repayment is capped by both the debt and the pool, so owing 25 with 10 in the pool gives
        // options(10), which is [5, 10].
        buttons(card, options(minOf(owed, poolLeft)),
            if (owed <= 0) "现在不欠时间，真棒！" else "池子里没有时间了，下次再还吧", onPick)
    }

    /** 只管卡片外观：emoji/标题/描述/两格统计/脚注——填字，不碰按钮。 */
    private fun header(
        card: View, emoji: String, title: String, sub: String,
        l1: String, v1: String, l2: String, v2: String, note: String,
    ) {
        card.findViewById<TextView>(R.id.borrowEmoji).text = emoji
        card.findViewById<TextView>(R.id.borrowTitle).text = title
        card.findViewById<TextView>(R.id.borrowSub).text = sub
        card.findViewById<TextView>(R.id.stat1Label).text = l1
        card.findViewById<TextView>(R.id.borrowAvail).text = v1
        card.findViewById<TextView>(R.id.stat2Label).text = l2
        card.findViewById<TextView>(R.id.borrowOwed).text = v2
        card.findViewById<TextView>(R.id.borrowNote).text = note
        card.findViewById<TextView>(R.id.borrowStatus).visibility = View.GONE
    }

    private fun buttons(card: View, opts: List<Int>, emptyText: String, onPick: (Int) -> Unit) {
        val ctx = card.context
        val dp = ctx.resources.displayMetrics.density
        val row = card.findViewById<LinearLayout>(R.id.borrowOptions)
        // Clears the old buttons first so that rebinding the card does not stack a second set.
        row.removeAllViews()
        if (opts.isEmpty()) return status(card, emptyText)
        // The last button, which holds the maximum amount, uses the filled style, and the rest are
        // outlined.
        opts.forEachIndexed { i, min ->
            val b = MaterialButton(ctx, null,
                if (i == opts.size - 1) com.google.android.material.R.attr.materialButtonStyle
                else com.google.android.material.R.attr.materialButtonOutlinedStyle)
            b.text = "$min 分钟"; b.textSize = 15f; b.cornerRadius = (22 * dp).toInt()
            b.insetTop = 0; b.insetBottom = 0; b.minWidth = 0; b.minimumWidth = 0; b.setPadding(0, 0, 0, 0); b.isAllCaps = false
            b.setOnClickListener { onPick(min) }
            // Zero width with weight 1 splits the row evenly into 48dp-high buttons, each after
            // the first starting with an 8dp gap.
            row.addView(b, LinearLayout.LayoutParams(0, (48 * dp).toInt(), 1f).apply { if (i > 0) marginStart = (8 * dp).toInt() })
        }
    }

    /** 状态区文案；busy=true 时把选项置灰。 */
    fun status(card: View, text: String, busy: Boolean = false) {
        val row = card.findViewById<LinearLayout>(R.id.borrowOptions)
        // Only disables the buttons already present and never re-enables them; a later bind
        // rebuilds them enabled.
        if (busy) for (i in 0 until row.childCount) row.getChildAt(i).isEnabled = false
        card.findViewById<TextView>(R.id.borrowStatus).apply { visibility = View.VISIBLE; this.text = text }
    }
}

/*
 * Runs the child's money dialogs: turning minutes into cash, requesting a withdrawal, and
 * confirming or cancelling a pending one. Each flow reads limits from the wallet in Store.config,
 * collects a whole-yuan amount through askAmount, asks once more, then hands the server call to
 * run, which resyncs and reports by toast.
 */
package cn.weltevo.kidlock

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import java.util.UUID

object MoneyUi {
    fun exchange(a: Activity, done: () -> Unit) {
        val wallet = wallet()
        val max = wallet.optInt("max_exchange_yuan")
        askAmount(a, "时间换钱", "最多可以换 $max 元，只能输入整数", max) { y ->
            val m = y * wallet.optInt("minutes_per_yuan", 6)
            AlertDialog.Builder(a).setTitle("再确认一次").setMessage("要用 $m 分钟换 $y 元吗？\n\n换成钱后不能再转回时间。")
                .setNegativeButton("先不换", null)
                .setPositiveButton("确认兑换") { _, _ -> run(a, "兑换成功，零花钱增加 $y 元", done) {
                    // A new random UUID is generated on each confirmation tap and sent with the
                    // amount.
                    Api.exchangeMoney(y, UUID.randomUUID().toString())
                } }.show()
        }
    }

    fun withdraw(a: Activity, done: () -> Unit) {
        // Whole yuan only: a balance of 250 fen allows at most 2.
        val max = wallet().optInt("balance_fen") / 100
        askAmount(a, "申请提现", "最多可以提 $max 元，只能输入整数", max) { y ->
            AlertDialog.Builder(a).setTitle("申请提现 $y 元？").setMessage("请爸爸妈妈在线下把钱给你。收到后，再回到这里点“我已收到钱”。")
                .setNegativeButton("取消", null)
                .setPositiveButton("提交申请") { _, _ -> run(a, "申请好了，记得收到钱后确认", done) {
                    Api.withdrawMoney(y, UUID.randomUUID().toString())
                } }.show()
        }
    }

    fun finish(a: Activity, confirm: Boolean, done: () -> Unit) {
        // Does nothing when the wallet has no pending withdrawal.
        val p = wallet().optJSONObject("pending") ?: return
        AlertDialog.Builder(a).setTitle(if (confirm) "确认已经收到钱？" else "取消这笔提现？")
            .setMessage(if (confirm) "请确认爸爸妈妈已经在线下把钱给你。确认后这笔提现就完成了。" else "取消后，钱会退回你的零花钱余额。")
            .setNegativeButton("返回", null)
            .setPositiveButton(if (confirm) "确认收到" else "确认取消") { _, _ ->
                run(a, if (confirm) "提现完成" else "已取消，钱已退回", done) {
                    Api.finishWithdrawal(p.optLong("id"), confirm)
                }
            }.show()
    }

    fun askAmount(a: Activity, title: String, hint: String, max: Int, next: (Int) -> Unit) {
        // A limit of zero or less shows no dialog and never calls next.
        if (max <= 0) return
        val box = EditText(a).apply { inputType = InputType.TYPE_CLASS_NUMBER; this.hint = "1-$max"; setPadding(48, 20, 48, 20) }
        val d = AlertDialog.Builder(a).setTitle(title).setMessage(hint).setView(box)
            .setNegativeButton("取消", null).setPositiveButton("下一步", null).create()
        d.setOnShowListener {
            // The listener is set after show so invalid input sets an error instead of closing the
            // dialog; next runs only with a value in 1..max.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val n = box.text.toString().toIntOrNull()
                if (n == null || n !in 1..max) box.error = "请输入 1 到 $max 的整数" else { d.dismiss(); next(n) }
            }
        }
        d.show()
    }

    private fun run(a: Activity, ok: String, done: () -> Unit, call: () -> JSONObject) = Api.async {
        // A failure from the call or from the later Api.sync is caught; done runs only when both
        // succeed, and the toast then shows the error message instead of the success text.
        val e = runCatching { call(); Api.sync(a, null) }.exceptionOrNull()
        a.runOnUiThread { Toast.makeText(a, e?.message ?: ok, Toast.LENGTH_LONG).show(); if (e == null) done() }
    }

    private fun wallet() = Store.config.optJSONObject("wallet") ?: JSONObject()
}

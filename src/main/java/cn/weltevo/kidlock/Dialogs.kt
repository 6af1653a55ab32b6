/*
 * Builds this app's dialogs and bottom sheets on a caller's Activity: parent-PIN prompts, the exit
 * confirmation, the borrow/repay sheet, bind-code entry and the linking QR code. PIN checks,
 * borrowing, repaying and code generation go through Api; network calls run inside Api.async and
 * come back to the UI through runOnUiThread. Exit and PIN success act on GuardService.instance
 * when the service is running, and fall back to Store when it is not. The server dialog writes
 * Store.server and then reopens code entry with the new address.
 */
package cn.weltevo.kidlock

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object Dialogs {

    /**
     * Returns the padded frame for setView and the EditText for reading input. With density 2.0,
     * dp is 40, so the padding is 40, 20, 40 and 0 px.
     */
    private fun input(a: Activity, hint: String, type: Int): Pair<FrameLayout, EditText> {
        val et = EditText(a).apply {
            this.hint = hint
            inputType = type
            setSingleLine(true)
        }
        val dp = (20 * a.resources.displayMetrics.density).toInt()
        val frame = FrameLayout(a)
        frame.setPadding(dp, dp / 2, dp, 0)
        frame.addView(et)
        return frame to et
    }

    /** 需要家长 PIN 的对话框：取消时走 onCancel，PIN 不设时直接提示 */
    fun pin(a: Activity, title: String, message: String, onCancel: (() -> Unit)? = null, onOk: () -> Unit) {
        // With no PIN set, neither onOk nor onCancel is called; the caller gets only the toast.
        if (!Api.hasPin()) {
            Toast.makeText(a, "家长还没有在后台设置 PIN", Toast.LENGTH_LONG).show()
            return
        }
        val (frame, et) = input(a, "家长 PIN", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        // When onCancel is given, back and outside taps are disabled, so the dialog can only close
        // through a button and one of the callbacks always runs.
        MaterialAlertDialogBuilder(a)
            .setTitle(title)
            .setMessage(message)
            .setView(frame)
            .setCancelable(onCancel == null)
            .setNegativeButton("取消") { _, _ -> onCancel?.invoke() }
            .setPositiveButton("确定") { _, _ ->
                if (Api.checkPin(et.text.toString())) {
                    // The overlay is hidden before onOk so the caller's next screen is not
                    // covered.
                    GuardService.instance?.hideOverlay()
                    onOk()
                } else {
                    Toast.makeText(a, "PIN 不对", Toast.LENGTH_SHORT).show()
                    // A wrong PIN counts as a cancel: no retry is offered, and the caller reopens
                    // the dialog if it wants one.
                    onCancel?.invoke()
                }
            }
            .show()
    }

    /** 逃生口：看规则决定是否要 PIN，然后退出管控 */
    fun confirmExit(a: Activity, done: () -> Unit) {
        // Uses exitGuard when the service exists; otherwise it only sets Store.localDisabled, so
        // the exit also works with the service stopped.
        fun doExit() {
            val svc = GuardService.instance
            if (svc != null) svc.exitGuard() else Store.localDisabled = true
            Toast.makeText(a, "已退出，所有 App 都能正常使用", Toast.LENGTH_LONG).show()
            done()
        }
        // A PIN is asked for only when the rule is on and a PIN exists. Because pin() would just
        // toast and return without a PIN, this check keeps exit reachable.
        val needPin = Policy.rules().optBoolean("exitNeedsPin") && Api.hasPin()
        if (needPin) {
            pin(a, "退出管控", "输入家长 PIN 后，小锁暂停所有限制（系统里的无障碍开关保持不动，恢复时不用重新设置）") { doExit() }
        } else {
            MaterialAlertDialogBuilder(a)
                .setTitle("一键退出管控？")
                .setMessage("小锁会立刻暂停所有限制。系统里的无障碍开关保持不动，之后在家长专区点「恢复管控」就行，不用重新设置。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出管控") { _, _ -> doExit() }
                .show()
        }
    }

    /** 判断包名是否免计时；守护服务没在跑时只放行本 App。 */
    fun exemptOf(ctx: Context): (String) -> Boolean = { GuardService.instance?.isExempt(it) ?: (it == ctx.packageName) }

    /**
     * The app's own name always comes first. Only installed always-allowed apps are added, by
     * label, and distinct drops repeated labels. The optional WeChat note goes after a blank line.
     */
    fun freeAppsText(ctx: Context): String {
        val names = (listOf(ctx.getString(R.string.app_name)) +
                Policy.alwaysApps().filter { SubApps.installed(ctx, it) }.map { SubApps.label(ctx, it) })
            .distinct().joinToString("、")
        val note = SubApps.wechatNote(ctx)
        return "✨ 这些不花时间，随时能用：$names。桌面、电话、输入法这些也不花时间" + (note?.let { "\n\n$it" } ?: "")
    }

    /** 向存钱罐借时间 */
    fun borrow(a: Activity, done: () -> Unit) = sheet(a, repay = false, done)

    /** 还时间回存钱罐 */
    fun repay(a: Activity, done: () -> Unit) = sheet(a, repay = true, done)

    /** 借/还共用的浮层。展示逻辑在 BorrowUi，这里只管点了之后做什么。 */
    private fun sheet(a: Activity, repay: Boolean, done: () -> Unit) {
        val dialog = BottomSheetDialog(a)
        val view = a.layoutInflater.inflate(R.layout.view_borrow, null)
        val exempt = exemptOf(a)

        // Rebuilds the sheet's options and callback; it is called once before show and again after
        // each failure.
        fun bind() {
            // Borrow or repay and the following sync share one runCatching, so a failed sync after
            // a successful call still lands in onFailure.
            val onPick: (Int) -> Unit = { minutes: Int ->
                BorrowUi.status(view, (if (repay) "正在还 " else "正在向存钱罐借 ") + "$minutes 分钟…", true)
                Api.async {
                    runCatching {
                        if (repay) Api.repay(minutes) else Api.borrow(minutes)
                        // 借/还后立刻同步一次
                        Api.sync(a, null)
                    }.fold(
                        onSuccess = { a.runOnUiThread {
                            val msg = if (repay) "还了 $minutes 分钟，真守信用！" else "借到 $minutes 分钟啦，已经放进时间池"
                            Toast.makeText(a, msg, Toast.LENGTH_LONG).show()
                            // Only borrowing adds time to the pool, so only then is the block
                            // overlay removed.
                            if (!repay) GuardService.instance?.hideOverlay()
                            dialog.dismiss()
                            done()
                        } },
                        onFailure = { e -> a.runOnUiThread {
                            bind() // 失败可以再来，选项要还在
                            BorrowUi.status(view, e.message ?: "没成功，检查一下网络")
                        } },
                    )
                }
            }

            if (repay) {
                // 还款上限是欠下的分钟数；拿不到时间池剩余时也用它
                val poolLeft = Policy.poolLeftMinutes(Store.today(), exempt)
                BorrowUi.bindRepay(
                    view,
                    Policy.owedMinutes().toInt(),
                    poolLeft?.toInt() ?: Policy.owedMinutes().toInt(),
                    onPick,
                )
            } else {
                BorrowUi.bind(view, BorrowUi.info(exempt), onPick)
            }
        }

        // BottomSheetDialog 自己会套一层 container，这里多包一层留白即可
        val dp = (16 * a.resources.displayMetrics.density).toInt()
        val wrap = FrameLayout(a)
        // The bottom padding is doubled (32dp) compared with the other sides.
        wrap.setPadding(dp, dp, dp, dp * 2)
        wrap.addView(view)
        dialog.setContentView(wrap)
        // 清掉 BottomSheetDialog 默认的白底
        (wrap.parent as? View)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        bind()
        dialog.show()
    }

    /** 输入绑定码：6 位数字 */
    fun code(a: Activity, server: String, ok: (server: String, code: String) -> Unit) {
        val (frame, et) = input(a, "6 位绑定码", InputType.TYPE_CLASS_NUMBER)
        MaterialAlertDialogBuilder(a)
            .setTitle("输入绑定码")
            .setMessage("在家长后台「小锁 → 添加设备」里可以看到")
            .setView(frame)
            .setNegativeButton("取消", null)
            .setNeutralButton("服务器") { _, _ ->
                val (f2, e2) = input(a, "服务器地址", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
                // The field is prefilled with the server address passed in, so saving unchanged
                // keeps it.
                e2.setText(server)
                MaterialAlertDialogBuilder(a).setTitle("服务器地址").setView(f2)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("保存") { _, _ ->
                        Store.server = e2.text.toString().trim().ifEmpty { "https://kidlock.example" }
                        // Reopens code entry with the saved server; the first dialog has already
                        // closed, so any code typed there is lost.
                        code(a, Store.server, ok)
                    }.show()
            }
            .setPositiveButton("绑定") { _, _ ->
                val code = et.text.toString().filter { it.isDigit() }
                if (code.length != 6) {
                    Toast.makeText(a, "绑定码是 6 位数字", Toast.LENGTH_SHORT).show()
                } else ok(server, code)
            }
            .show()
    }

    /**
     * 显示绑定二维码，给家长用「错题集」App 扫。二维码由设备现场生成。
     */
    fun linkCode(a: Activity) {
        // The toast shows right away because the code is fetched over the network.
        Toast.makeText(a, "正在生成二维码…", Toast.LENGTH_SHORT).show()
        Api.async {
            runCatching { Api.linkCode() }.fold(
                onSuccess = { res -> a.runOnUiThread {
                    // The Activity may finish while the request runs; no dialog is built on a
                    // finishing Activity.
                    if (a.isFinishing) return@runOnUiThread
                    // optString gives "" when the field is missing, and the QR then holds only the
                    // prefix.
                    val code = res.optString("code")
                    val dp = a.resources.displayMetrics.density
                    // The QR is 240dp square; at density 3 that is 720 px, and the ImageView uses
                    // the same size.
                    val size = (240 * dp).toInt()
                    val bmp = com.journeyapps.barcodescanner.BarcodeEncoder()
                        .encodeBitmap("redo-link:$code", com.google.zxing.BarcodeFormat.QR_CODE, size, size)

                    val box = android.widget.LinearLayout(a).apply {
                        orientation = android.widget.LinearLayout.VERTICAL
                        gravity = android.view.Gravity.CENTER_HORIZONTAL
                        setPadding((20 * dp).toInt(), (8 * dp).toInt(), (20 * dp).toInt(), 0)
                    }
                    box.addView(android.widget.ImageView(a).apply { setImageBitmap(bmp) },
                        android.widget.LinearLayout.LayoutParams(size, size))
                    // 二维码下面再显示一遍码本身
                    box.addView(android.widget.TextView(a).apply {
                        text = code; textSize = 26f; letterSpacing = 0.15f
                        setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = android.view.Gravity.CENTER
                    })
                    box.addView(android.widget.TextView(a).apply {
                        text = "请爸爸妈妈打开「错题集」App，\n点右上角扫一扫，10 分钟内有效。"
                        textSize = 14f; gravity = android.view.Gravity.CENTER
                        setPadding(0, (8 * dp).toInt(), 0, 0)
                    })

                    // With no student object the name is empty, so the title is only the suffix.
                    val studentName = res.optJSONObject("student")?.optString("name").orEmpty()
                    MaterialAlertDialogBuilder(a)
                        .setTitle(studentName + "的绑定二维码")
                        .setView(box).setPositiveButton("好了", null).show()
                } },
                onFailure = { e -> a.runOnUiThread {
                    if (a.isFinishing) return@runOnUiThread
                    // e.message may be null, in which case the dialog shows only its title.
                    MaterialAlertDialogBuilder(a).setTitle("没生成二维码").setMessage(e.message)
                        .setPositiveButton("好的", null).show()
                } },
            )
        }
    }
}

/*
 * Shows a blocking screen whose text comes from the intent extras "label", "reason", "next" and
 * "action". The screen's own buttons lead home, to a parent PIN unlock, to an exit confirmation or
 * to borrowing time. Both onCreate and onNewIntent render the intent first and then run its
 * action, so an already open page refreshes its text and can open the matching dialog by clicking
 * that button itself. The unlock goes through the running GuardService when there is one, and
 * otherwise writes Store.localUnlockUntil directly.
 */
package cn.weltevo.kidlock

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import cn.weltevo.kidlock.databinding.ActivityBlockBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** 遮挡页：被限制时显示，出口只有回桌面、家长 PIN 放行、退出、借时间这几个按钮。 */
class BlockActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBlockBinding

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        binding = ActivityBlockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 返回键等同回桌面
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goHome()
        })
        setupButtons()
        render(intent)
        // Runs after render so the page text is already filled in before any dialog opens on top
        // of it.
        runAction(intent)
    }

    private fun setupButtons() {
        binding.home.setOnClickListener { goHome() }
        binding.unlock.setOnClickListener { Dialogs.pin(this, "爸爸妈妈帮忙", "输入家长 PIN，再选放行多久") {
            // The labels switch to hours from 60 upward, so 15 shows as "15 分钟" and 120 shows as
            // "2 小时".
            val opts = listOf(15, 30, 60, 120)
            MaterialAlertDialogBuilder(this)
                .setTitle("放行多久？")
                .setItems(opts.map { if (it >= 60) "${it / 60} 小时" else "$it 分钟" }.toTypedArray()) { _, i ->
                    val s = GuardService.instance
                    // Without a service instance, the unlock is added on top of whichever is
                    // later, now or the current unlock end. For example, with 10 minutes of unlock
                    // left, picking 30 ends it 40 minutes from now, and a past end counts from
                    // now.
                    if (s != null) s.localUnlock(opts[i])
                    else Store.localUnlockUntil = maxOf(Store.now(), Store.localUnlockUntil) + opts[i] * 60_000L
                    finish()
                }
                .setNegativeButton("算了", null).show()
        } }
        // Each dialog gets finish as its callback, so this page closes only after that dialog's
        // callback is invoked.
        binding.exit.setOnClickListener { Dialogs.confirmExit(this) { finish() } }
        binding.borrow.setOnClickListener { Dialogs.borrow(this) { finish() } }
    }

    // 已有的页面收到新 intent：重新填字并执行带来的动作
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); render(intent); runAction(intent) }

    // intent 里带的动作直接触发对应按钮
    private fun runAction(i: Intent) = when (i.getStringExtra("action")) {
        "pin" -> binding.unlock.performClick()
        "exit" -> binding.exit.performClick()
        "borrow" -> binding.borrow.performClick()
        else -> Unit
    }

    private fun render(i: Intent) {
        // A missing label falls back to a fixed title instead of formatting R.string.block_title.
        binding.title.text = i.getStringExtra("label")?.let { getString(R.string.block_title, it) } ?: "需要爸爸妈妈帮忙"
        binding.reason.text = i.getStringExtra("reason")?.takeIf { it.isNotEmpty() } ?: "这是我们约好的时间哦"
        val next = i.getStringExtra("next")
        binding.next.visibility = if (next != null) View.VISIBLE else View.GONE
        // The text is set even when the view is hidden, with an empty string standing in for a
        // null "next".
        binding.next.text = getString(R.string.block_next, next ?: "")
        // The PIN button appears only when Api.hasPin() reports a PIN is set.
        binding.unlock.visibility = if (Api.hasPin()) View.VISIBLE else View.GONE
        // 带 borrow 动作，或今天还有可借的时间，才显示借按钮
        val canBorrow = i.getStringExtra("action") == "borrow" ||
            Policy.borrowAvailable(Store.today(), Dialogs.exemptOf(this)) > 0
        binding.borrow.visibility = if (canBorrow) View.VISIBLE else View.GONE
        binding.free.text = Dialogs.freeAppsText(this)
        binding.free.visibility = View.VISIBLE
    }

    /**
     * Starts the launcher as a new task and then closes this page, which is also what the back key
     * does.
     */
    private fun goHome() { startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); finish() }
}

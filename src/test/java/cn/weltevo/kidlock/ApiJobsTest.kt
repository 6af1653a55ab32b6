/*
 * Runs the app's server-backed jobs end to end against the Python stub server, which each test
 * starts as a child process with settings taken from the example file. Each test binds through Api
 * or the parent screen's dialogs, drives Robolectric activities and dialogs, and checks toasts,
 * Store fields and Policy numbers. start and stop own the server process for one test. until polls
 * a condition while draining the main looper, so results that other threads post back to it get a
 * chance to run. The dialog helpers walk the latest shown dialog's view tree, so they depend on
 * that dialog being the one under test.
 */
package cn.weltevo.kidlock

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The jobs that go through Api, driven through the screens, against stubs/family_server.py on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ApiJobsTest {
    /**
     * Child process of the stub, created in start and destroyed in stop; a test that restarts it
     * calls stop first so only one runs.
     */
    private lateinit var server: Process
    /**
     * Built from the port the stub reports, so no test depends on a fixed port.
     */
    private lateinit var url: String

    /**
     * The default setup changes nothing; grantedTimeIsAnnouncedOnlyWhenNewerThanTheFirstSync
     * replaces it by calling stop and then start with its own tweak.
     */
    @Before fun start() = start { }

    /** The example settings without an update offer (its prompt would cover the dialogs) and without the
     *  market (the home exchange button then opens MoneyUi), changed as a test needs. */
    private fun start(tweak: (JSONObject) -> Unit) {
        // The path is relative, so it resolves against the working directory, which must contain
        // stubs/.
        val s = JSONObject(File("stubs/family.example.json").readText())
        // The tweak runs last, so a test can override anything the two defaults set.
        s.remove("latest_app"); s.getJSONObject("market").put("enabled", false); tweak(s)
        // deleteOnExit removes the file only when the JVM exits, so the file outlives the test.
        val f = File.createTempFile("family", ".json").apply { writeText(s.toString()); deleteOnExit() }
        // Port 0 leaves the choice of port to the stub, which reports it on its first line of
        // output.
        server = ProcessBuilder("python3", "stubs/family_server.py", "--port", "0", "--settings", f.path).start()
        url = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
    }

    @After fun stop() { server.destroy() }

    /**
     * Polls every 20 ms for up to 30 seconds, running queued main-looper work before each sleep;
     * the final idle flushes whatever the satisfying callback posted.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first with the parent before its children, so the index passed to edit follows layout
     * order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun Dialog.all() = views(window!!.decorView)
    private fun Dialog.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }
    private fun Dialog.edit(i: Int = 0) = all().filterIsInstance<EditText>()[i]
    /**
     * Works only on an AlertDialog. which is a DialogInterface.BUTTON_* constant, and idling
     * afterwards lets the click show the next dialog before dialog() reads it.
     */
    private fun Dialog.press(which: Int) { (this as AlertDialog).getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Idles first so that a dialog shown by a posted callback is the latest one.
     */
    private fun dialog(): Dialog { shadowOf(Looper.getMainLooper()).idle(); return ShadowDialog.getLatestDialog() }

    /** Binds through Api as the parent zone does; the home screen syncs when it comes up. */
    private fun home(): MainActivity {
        // Binds with the stub's code before the activity exists; waiting on lastSyncAt > 0 means
        // the server config is in Store before any click.
        Api.bind(url, "123456")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { Store.lastSyncAt > 0 }
        return a
    }

    /**
     * Needs an exact match of the latest toast, so a wrong message fails only after the 30-second
     * timeout.
     */
    private fun toast(t: String) = until { ShadowToast.getTextOfLatestToast() == t }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The dialogs come in order: the neutral button opens the server field, then the URL is
     * entered, then the code; the PIN checked afterwards comes from the config that the bind
     * fetched.
     */
    @Test fun bindThroughCodeDialogThenUnbindBehindPin() {
        val p = Robolectric.buildActivity(ParentActivity::class.java).setup().get()
        p.findViewById<View>(R.id.btnCode).performClick()
        dialog().press(DialogInterface.BUTTON_NEUTRAL)                 // 服务器
        dialog().apply { edit().setText(url); press(DialogInterface.BUTTON_POSITIVE) }
        dialog().apply { edit().setText("123456"); press(DialogInterface.BUTTON_POSITIVE) }
        toast("绑定成功：小明家")
        assertEquals("小明家", Store.ownerName)
        assertEquals("小明的平板", Store.deviceName)
        assertEquals(url, Store.server)
        assertTrue(Api.hasPin() && Api.checkPin("1234") && !Api.checkPin("4321"))

        // The token is kept so the server can be asked again after unbind clears it locally.
        val token = Store.token
        p.findViewById<View>(R.id.btnUnbind).performClick()
        dialog().apply { edit().setText("1234"); press(DialogInterface.BUTTON_POSITIVE) }
        until { !Store.bound }
        assertEquals(0, Store.config.length())
        // The server has forgotten the device too.
        Store.token = token
        // A 401 for the old token shows that unbind reached the server, not only Store.
        val e = runCatching { Api.linkCode() }.exceptionOrNull() as Api.ApiError
        assertEquals(401, e.code)
    }

    @Test fun syncSendsUseAndEyeRoundsAndTakesConfigBack() {
        Api.bind(url, "123456")
        // 600 seconds of use and one eye round are seeded, so the upload carries both kinds of
        // data.
        Store.addUsage("com.example.game", Store.today(), 600)
        Store.saveEyeRound(JSONObject().put("id", "r1").put("rest", 5))
        val p = Robolectric.buildActivity(ParentActivity::class.java).setup().get()
        p.findViewById<View>(R.id.btnSync).performClick()
        toast("已同步")
        // An empty eye queue after the sync means the round was sent.
        assertEquals(0, Store.eyeForSync().length())
        assertTrue(!Store.needApps && Store.appsHash.isNotEmpty())
        // The reward shows on the home screen today; the first sync only records the newest grant.
        assertEquals(Store.today(), Store.lastRewardDay)
        assertTrue(Store.lastReward, Store.lastReward.contains("妈妈奖励了 10 分钟"))
        assertTrue(Store.lastGrantId > 0 && Store.lastRaiseId == 0L)
        // The server counted the uploaded use: what it lets be exchanged is the pool the app computes.
        val left = Policy.poolLeftMinutes(Store.today()) { false }
        assertEquals(left, Store.config.getJSONObject("wallet").getLong("convertible_minutes"))
    }

    @Test fun borrowShowsOwedMinutes() {
        val a = home()
        a.click(R.id.btnBorrow)
        // The borrow sheet offers amounts as buttons, which are picked by their label.
        dialog().all().filterIsInstance<Button>().first { it.text == "10 分钟" }.performClick()
        toast("借到 10 分钟啦，已经放进时间池")
        assertEquals(10L, Policy.owedMinutes())
        assertEquals("10", a.text(R.id.owedValue))
    }

    @Test fun repayClearsTheDebt() {
        // Borrowing through Api before the activity exists means the debt reaches the screen only
        // through the first sync.
        Api.bind(url, "123456"); Api.borrow(10)
        val a = home()
        until { a.text(R.id.owedValue) == "10" }          // the render that follows the sync is posted after it
        a.click(R.id.btnRepay)
        dialog().all().filterIsInstance<Button>().first { it.text == "10 分钟" }.performClick()
        toast("还了 10 分钟，真守信用！")
        assertEquals(0L, Policy.owedMinutes())
        // A zero debt shows as an empty field, not "0".
        assertEquals("", a.text(R.id.owedValue))
    }

    @Test fun requestTimeThenWithdrawIt() {
        val a = home()
        a.click(R.id.btnRequest)
        val sheet = dialog()
        // The first EditText is the minutes and the second the reason, in the layout order that
        // views gives.
        sheet.edit(0).setText("20"); sheet.edit(1).setText("上网课")
        sheet.all().filterIsInstance<Button>().first { it.text == "交给爸爸妈妈" }.performClick()
        toast("交给爸爸妈妈了，同意后时间会回到时间池")
        val q = TimeRequestUi.list().single()
        assertEquals("pending", q.getString("status"))
        assertTrue(requestRows(a).any { it.startsWith("20 分钟 · 上网课") })

        // The empty callback ignores the refresh, and the confirmation dialog that follows is
        // pressed.
        TimeRequestUi.cancel(a, q) { }
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        toast("已撤回")
        // Withdrawing keeps the request in the list with status canceled instead of removing it.
        assertEquals("canceled", TimeRequestUi.list().single().optString("status"))
    }

    private fun requestRows(a: MainActivity) = views(a.findViewById(R.id.requestList)).filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun exchangeTimeForMoney() {
        val a = home()
        // The !! is needed because poolLeftMinutes is nullable; these settings give it a value.
        val before = Policy.poolLeftMinutes(Store.today()) { false }!!
        a.click(R.id.btnExchange)
        // The amount 2 is entered first, then a confirmation dialog is accepted.
        dialog().apply { edit().setText("2"); press(DialogInterface.BUTTON_POSITIVE) }
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        toast("兑换成功，零花钱增加 2 元")
        assertEquals("9", a.text(R.id.walletValue))              // 5 + the 2 granted + 2
        // Exchanging 2 took 12 minutes from the pool with these settings.
        assertEquals(before - 12, Policy.poolLeftMinutes(Store.today()) { false })
    }

    @Test fun withdrawMoneyThenConfirmIt() {
        val a = home()
        a.click(R.id.btnWithdraw)
        dialog().apply { edit().setText("3"); press(DialogInterface.BUTTON_POSITIVE) }
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        toast("申请好了，记得收到钱后确认")
        // The balance of 7 (5 plus the 2 granted) drops by 3 when the withdrawal is requested,
        // before the parent confirms it.
        assertEquals("4", a.text(R.id.walletValue))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.withdrawalRow).visibility)

        a.click(R.id.btnWithdrawalConfirm)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        toast("提现完成")
        assertEquals(View.GONE, a.findViewById<View>(R.id.withdrawalRow).visibility)
        // Confirming leaves the balance unchanged, because the money was taken at request time.
        assertEquals("4", a.text(R.id.walletValue))
    }

    @Test fun linkCodeShowsTheQrDialog() {
        val a = home()
        a.click(R.id.btnLink)
        // The code is fetched from the server first, so this waits for the dialog to appear.
        until { ShadowDialog.getLatestDialog()?.texts()?.contains("小明的绑定二维码") == true }
        val t = dialog().texts()
        // t.toString() is the failure message, listing every text in the dialog.
        assertTrue(t.toString(), "小明的绑定二维码" in t && t.any { it.matches(Regex("\\d{6}")) })
    }

    @Test fun serverErrorsCarryCodeAndMessage() {
        Api.bind(url, "123456")
        // Asking for 31 minutes is one more than the server allows, so it answers 409 and its
        // message becomes the exception's message.
        val e = runCatching { Api.borrow(31) }.exceptionOrNull() as Api.ApiError
        assertEquals(409 to "最多还能借 30 分钟", e.code to e.message)
        // A refused sync is what the parent zone's sync reports.
        Store.token = "stale"
        Robolectric.buildActivity(ParentActivity::class.java).setup().get().findViewById<View>(R.id.btnSync).performClick()
        toast("设备没有绑定或已经解绑")
        assertEquals(0L, Store.lastSyncAt)
    }

    @Test fun grantedTimeIsAnnouncedOnlyWhenNewerThanTheFirstSync() {
        // Restarts the stub with requests approved automatically and without delay.
        stop(); start { it.getJSONObject("requests").put("auto", "approve").put("after_seconds", 0) }
        val app = RuntimeEnvironment.getApplication()
        Api.bind(url, "123456")
        Api.requestTime(15, "上网课", null, "a"); Api.sync(app, null)      // approved before the first sync: only recorded
        // Idles so that any toast the sync posted would be visible before checking that there is
        // none.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        Api.requestTime(20, "上网课", null, "b"); Api.sync(app, null)
        // The second grant is newer than the one recorded at the first sync, so this time it is
        // announced.
        toast("✅ 补了 20 分钟，已经放进时间池")
        assertEquals("approved", TimeRequestUi.list().first().getString("status"))
    }
}

/*
 * Tests trading against a Python stub server started once for the class with the example family's
 * settings, and bound to before each test. MarketActivity and TradeActivity are driven through
 * their private fields, read by reflection by name, and each server round trip is awaited by
 * polling the main looper. trade() chains the steps: a market button starts TradeActivity for a
 * result, ten minutes are entered, the estimate is checked, and RESULT_OK is handed back to the
 * market. The buy and sell test checks the money and minutes the market shows against the
 * estimate, worked out from the product's price.
 */
package cn.weltevo.kidlock

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import java.io.File
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Buying and selling time from the market screen, and its conditional orders, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TradeActivityTest {
    /**
     * The process and its url are shared by every test in the class; start() runs once before them
     * and stop() once after.
     */
    companion object {
        private var server: Process? = null
        private var url = ""

        @BeforeClass @JvmStatic fun start() {
            // The example family with a steady price, so what the screen estimates is what the trade moves.
            val json = JSONObject(File("stubs/family.example.json").readText())
            // Sets amp to 0 on every product in market.products.
            json.getJSONObject("market").getJSONArray("products").let { a -> for (i in 0 until a.length()) a.getJSONObject(i).put("amp", 0) }
            // The edited settings go to a temp file that is removed when the JVM exits.
            val settings = File.createTempFile("trade-family", ".json").apply { deleteOnExit(); writeText(json.toString()) }
            // Port 0 lets the server pick a free port; stderr is merged into the stream read
            // below.
            server = ProcessBuilder("python3", "stubs/family_server.py", "--port", "0", "--settings", settings.path)
                .redirectErrorStream(true).start()
            // Blocks until the server's first line, expected to read "PORT <n>".
            val first = server!!.inputStream.bufferedReader().readLine()
            url = "http://127.0.0.1:" + first.removePrefix("PORT ").trim()
        }

        /**
         * The ?. covers the case where start() never got a process.
         */
        @AfterClass @JvmStatic fun stop() { server?.destroy() }
    }

    /**
     * Binds with code "123456" to the class's server before each test.
     */
    @Before fun bind() = Api.bind(url, "123456")

    /**
     * Checks the condition before the timeout assert, so a condition met on the last pass still
     * succeeds; fails after 10 s.
     */
    private fun idleUntil(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Reads a field declared on the runtime class itself, not a superclass; a wrong T only fails
     * where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T

    /**
     * Lists the view and all descendants in pre-order, groups included.
     */
    private fun all(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
    /**
     * First TextView whose whole text equals s; throws if none matches.
     */
    private fun text(v: View, s: String) = all(v).first { it is TextView && it.text.toString() == s }

    private fun market(): MarketActivity {
        val m = Robolectric.buildActivity(MarketActivity::class.java).setup().get()
        // Both data and ledger are filled from the server, so the market is ready only when both
        // are non-null.
        idleUntil("market and ledger") { field<Any?>(m, "data") != null && field<Any?>(m, "ledger") != null }
        return m
    }

    private fun shown(m: MarketActivity, name: String) = field<TextView>(m, name).text.toString()

    /** Taps buy or sell, trades 10 minutes on TradeActivity and hands RESULT_OK back to the market. */
    private fun trade(m: MarketActivity, buy: Boolean, estimate: String) {
        field<MaterialButton>(m, if (buy) "btnBuy" else "btnSell").performClick()
        // The intent the market started for a result; it is handed back unchanged below.
        val started = shadowOf(m).nextStartedActivityForResult
        val t = Robolectric.buildActivity(TradeActivity::class.java, started.intent).setup().get()
        field<EditText>(t, "minutes").setText("10")
        // The estimate is checked before pressing ok.
        assertEquals(estimate, field<TextView>(t, "estimate").text.toString())
        field<MaterialButton>(t, "ok").performClick()
        idleUntil("trade") { t.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(t).resultCode)
        // Feeds RESULT_OK for the same intent back to the market, as happens when an activity
        // returns.
        shadowOf(m).receiveResult(started.intent, Activity.RESULT_OK, null)
    }

    @Test fun buyingAndSellingChangeTheMoneyAndMinutesTheMarketShows() {
        val m = market()
        // Price is read as minutes per yuan, so 10 minutes cost 1000 / price fen: at price 6 that
        // is 166.67, rounded up to 167.
        val price = field<JSONObject>(m, "current").getDouble("price")
        val money = shown(m, "moneyBig"); val minutes = shown(m, "timeBig")
        // Turns "¥2.50" into 250 fen, rounding away float error.
        val fen = { s: String -> Math.round(s.removePrefix("¥").toDouble() * 100).toInt() }
        val mins = { s: String -> s.removeSuffix(" 分钟").toInt() }
        // The 1e-9 keeps an exact quotient, such as 200 at price 5, from being rounded up to 201
        // by float error.
        val cost = Math.ceil(1000 / price - 1e-9).toInt()
        trade(m, true, "大约花 ¥" + MarketUi.yuan(cost))
        // The shown minutes change only after the market reloads, so the test waits for them to
        // differ.
        idleUntil("bought minutes shown") { shown(m, "timeBig") != minutes }
        assertEquals(mins(minutes) + 10, mins(shown(m, "timeBig")))
        assertEquals(fen(money) - cost, fen(shown(m, "moneyBig")))

        // The sale rounds down instead; the + 1e-9 keeps an exact 200 from turning into 199.
        val gain = Math.floor(1000 / price + 1e-9).toInt()
        val before = shown(m, "moneyBig")
        trade(m, false, "大约拿到 ¥" + MarketUi.yuan(gain))
        // Selling the 10 bought minutes brings the count back to where it began.
        idleUntil("sold minutes shown") { shown(m, "timeBig") == minutes }
        assertEquals(mins(minutes), mins(shown(m, "timeBig")))
        assertEquals(fen(before) + gain, fen(shown(m, "moneyBig")))
    }

    @Test fun minutesOutsideTheProductLimitAreRefusedAndServerErrorsStayOnScreen() {
        // A product that lets 500 minutes be sold, while the child owns far fewer: the server refuses.
        val p = JSONObject().put("product", "mix").put("name", "时间指数").put("price", 6.0).put("max_sell_minutes", 500)
        // Built directly from TradeActivity.intent with false, which gives the sell wording of the
        // estimate checked below.
        val t = Robolectric.buildActivity(TradeActivity::class.java,
            TradeActivity.intent(RuntimeEnvironment.getApplication(), false, p, null, 0)).setup().get()
        val box = field<EditText>(t, "minutes"); val ok = field<MaterialButton>(t, "ok")
        // Empty, zero and one over max_sell_minutes are each refused on the screen: an error is
        // set, the button stays enabled and the activity stays open.
        for (bad in listOf("", "0", "501")) {
            // The error is cleared before each press, so one left from the previous round cannot
            // pass the check.
            box.setText(bad); box.error = null; ok.performClick()
            assertNotNull("refused '$bad'", box.error); assertTrue(ok.isEnabled); assertFalse(t.isFinishing)
        }
        box.setText("500")
        // 500 minutes at 6 per yuan is 83.333 yuan, shown as 83.33.
        assertEquals("大约拿到 ¥83.33", field<TextView>(t, "estimate").text.toString())
        ok.performClick()
        // The server refuses, so the error view appears while the button is enabled again and the
        // activity stays.
        idleUntil("server error") { field<TextView>(t, "error").visibility == View.VISIBLE }
        assertFalse(t.isFinishing)
        assertTrue(ok.isEnabled)
    }

    @Test fun placingAndCancellingAConditionalOrder() {
        val m = market()
        // Counts data.orders.open, taking 0 when any level is missing.
        fun open() = field<JSONObject>(m, "data").optJSONObject("orders")?.optJSONArray("open")?.length() ?: 0
        val before = open()
        // Taps the overflow text, picks the menu's first item, and returns the dialog that opens:
        // the order list.
        fun orders(): AlertDialog {
            text(m.window.decorView, "更多 ⋯").performClick()
            val menu = ShadowDialog.getLatestDialog() as AlertDialog
            menu.listView.performItemClick(null, 0, 0)
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        // The list's positive button opens the dialog for placing an order; idling lets it show.
        orders().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val place = ShadowDialog.getLatestDialog() as AlertDialog
        val boxes = all(place.window!!.decorView).filterIsInstance<EditText>()
        // Only the second text box is filled; the first keeps whatever the dialog put there.
        boxes[1].setText("20")
        place.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The order counts as placed once the open count rises by one.
        idleUntil("order placed") { open() == before + 1 }
        assertFalse(place.isShowing)

        val list = orders()
        // Presses the last view in the list dialog that reads as cancel.
        all(list.window!!.decorView).last { it is TextView && it.text.toString() == "撤销" }.performClick()
        idleUntil("order cancelled") { open() == before }
        assertFalse(list.isShowing)
    }
}

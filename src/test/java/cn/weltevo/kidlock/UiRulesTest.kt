/*
 * Each test initialises Store and points Store.server at a local HttpServer that answers every
 * path with 200 and "{}", recording each request's "METHOD path" and body in sent. The UI tests
 * build MainActivity, open sheets and dialogs through BorrowUi, TimeRequestUi and MoneyUi, find
 * views by walking a dialog's decor view, and poll the main looper while a request runs. The other
 * tests call MarketUi, ApkUpdater and SubApps directly and compare text or values. sent is written
 * on the server's thread, so each read takes its lock.
 */
package cn.weltevo.kidlock

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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

/** The rules behind the child's sheets and dialogs, the market's texts, the update offer and WeChat's page names. */
@RunWith(RobolectricTestRunner::class)
class UiRulesTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var http: HttpServer
    /** What reached the server: "METHOD path" to the request body. */
    private val sent = mutableMapOf<String, String>()

    @Before fun start() {
        Store.init(app)
        // Port 0 binds a free port, read back below for Store.server.
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                synchronized(sent) { sent[x.requestMethod + " " + x.requestURI.path] = x.requestBody.readBytes().decodeToString() }
                // The length 2 matches the two bytes of "{}".
                x.sendResponseHeaders(200, 2); x.responseBody.use { it.write("{}".toByteArray()) }
            }
            start()
        }
        Store.server = "http://127.0.0.1:${http.address.port}"
    }

    @After fun stop() { http.stop(0) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The view and all descendants in pre-order, root first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Needs the dialog's window, so only dialogs already created can be searched.
     */
    private fun Dialog.all() = views(window!!.decorView)
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun borrowOptionsStepByFivesUpToTwentyThenByTensAndEndAtTheMax() {
        assertEquals(
            listOf(emptyList(), listOf(3), listOf(5, 10, 15), listOf(5, 10, 15, 20), listOf(10, 20, 21), listOf(10, 20, 30, 50)),
            listOf(0, 3, 15, 20, 21, 50).map(BorrowUi::options))
    }

    @Test fun timeRequestFormChecksMinutesReasonAndTheAppsOwnUse() {
        val pkg = "com.example.game"
        // Registers a launcher activity for the package so the app can be picked in the form.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
        Store.addUsage(pkg, Store.today(), 605)                     // 10 min 5 s: up to 11 minutes
        val a = home()
        idle()
        val pending = JSONObject().put("status", "pending")
        // Three pending requests: the form refuses with a toast and opens no dialog.
        Store.config = JSONObject().put("time_requests", JSONArray(listOf(pending, pending, pending)))
        val before = ShadowDialog.getLatestDialog()
        TimeRequestUi.open(a) {}
        assertEquals("已经有 3 个申请在等爸爸妈妈看了，先等一等吧", ShadowToast.getTextOfLatestToast())
        assertSame(before, ShadowDialog.getLatestDialog())

        // Two pending requests are few enough for the sheet to open.
        Store.config = JSONObject().put("time_requests", JSONArray(listOf(pending, pending)))
        var done = false
        TimeRequestUi.open(a) { done = true }
        val sheet = ShadowDialog.getLatestDialog()
        // The first two EditTexts in view order: minutes, then reason.
        val (need, reason) = sheet.all().filterIsInstance<EditText>()
        val submit = sheet.all().filterIsInstance<Button>().first { it.text == "交给爸爸妈妈" }
        // The error line is found as the only plain TextView still empty when the sheet opens.
        val err = sheet.all().filterIsInstance<TextView>().first { it.text.isEmpty() && it !is EditText && it !is Button }
        // Fills both boxes, submits, and returns the shown error, or "" when it is hidden.
        fun press(min: String, why: String): String {
            need.setText(min); reason.setText(why); submit.performClick(); idle()
            return if (err.visibility == View.VISIBLE) err.text.toString() else ""
        }
        assertEquals("补多少分钟？要 1~240 分钟", press("0", "上网课"))
        assertEquals("补多少分钟？要 1~240 分钟", press("241", "上网课"))
        // A reason of one space counts as no reason.
        assertEquals("说一说这些时间用来做什么了", press("240", " "))
        sheet.all().filterIsInstance<Chip>().first().performClick()     // the game, the only app used today
        // 605 s of use allows at most 11 minutes, so 12 is refused.
        assertTrue(press("12", "上网课").endsWith("今天才用了 11 分钟，补的不能比这个多"))
        // No invalid press may reach the server.
        assertFalse(synchronized(sent) { sent.keys.toString() }, "POST /api/device/time-requests" in sent)
        assertEquals("", press("11", "上网课"))
        // Waits up to 15 s for the form's callback after the request goes out.
        val end = System.currentTimeMillis() + 15_000
        while (!done && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        val body = JSONObject(synchronized(sent) { sent.getValue("POST /api/device/time-requests") })
        assertEquals(listOf(11, "上网课", pkg), listOf(body.getInt("minutes"), body.getString("reason"), body.getString("app_pkg")))
    }

    @Test fun withdrawAsksForWholeYuanUpToTheBalance() {
        val a = home()
        idle()
        val before = ShadowDialog.getLatestDialog()
        // 99 fen is under 1 yuan, so no dialog opens.
        Store.config = JSONObject().put("wallet", JSONObject().put("balance_fen", 99))
        MoneyUi.withdraw(a) {}
        assertSame("under 1 yuan there is nothing to ask", before, ShadowDialog.getLatestDialog())

        // 250 fen allows at most 2 whole yuan.
        Store.config = JSONObject().put("wallet", JSONObject().put("balance_fen", 250))
        MoneyUi.withdraw(a) {}; idle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val box = d.all().filterIsInstance<EditText>().single()
        // Empty, zero and 3, one over the balance, all get the same error and leave the dialog
        // open.
        for (t in listOf("", "0", "3")) {
            box.setText(t); box.error = null
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
            assertEquals(t, "请输入 1 到 2 的整数", box.error)
            assertTrue(d.isShowing)
        }
        box.setText("2"); d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(d.isShowing)
        // A valid amount closes the dialog and opens a confirmation naming it.
        assertTrue(ShadowDialog.getLatestDialog().all().any { it is TextView && it.text == "申请提现 2 元？" })
    }

    @Test fun marketCardAndMoneySpeakInMinutesPerYuan() {
        // An empty object still reads 6 minutes per yuan.
        assertEquals("现在 1 元 = 6 分钟", MarketUi.cardLine(JSONObject()))
        // With price 6 and change_pct 10 the yesterday figure is 6.6, equal to 6 × 1.1, and
        // stale_minutes 10 adds the paused note.
        assertEquals("现在 1 元 = 6 分钟 · 昨天 6.6 分钟 · 行情暂停更新",
            MarketUi.cardLine(JSONObject().put("price", 6).put("change_pct", 10).put("stale_minutes", 10)))
        // 7.456 shows as 7.46; with change_pct -0.04 and stale_minutes 9 neither extra part
        // appears.
        assertEquals("现在 1 元 = 7.46 分钟", MarketUi.cardLine(JSONObject().put("price", 7.456).put("change_pct", -0.04).put("stale_minutes", 9)))
        // Whole yuan drop the decimals; otherwise two places are shown, e.g. 5 fen is 0.05.
        assertEquals(listOf("3", "2.50", "0.05"), listOf(300, 250, 5).map(MarketUi::yuan))
    }

    @Test fun orderTextsTurnTriggersIntoMinutesPerYuan() {
        fun o(dir: String, status: String) = JSONObject().put("direction", dir).put("status", status).put("minutes", 30)
            .put("product", "gold").put("product_name", "金币").put("trigger", 8.0).put("fill_fen", 250).put("fill_price", 7.5)
        val buy = o("buy", "filled")
        // The sell order has product mix and no trigger; its text below shows 6 and no product
        // name.
        val sell = o("sell", "filled").put("product", "mix").put("fill_fen", 300).apply { remove("trigger") }
        assertEquals("金币 1 元 ≥ 7.5 分钟就买 30 分钟", MarketUi.orderText(buy))
        assertEquals("1 元 ≤ 6 分钟就卖 30 分钟", MarketUi.orderText(sell))
        // Filled orders show fill_fen as money (250 → ¥2.50, 300 → ¥3) with fill_price; expired
        // repeats the order text, failed shows reason and canceled shows status_text.
        assertEquals(listOf(
            "✅ 条件单成交：花 ¥2.50 买了 30 分钟（1 元 = 7.5 分钟）",
            "✅ 条件单成交：30 分钟换了 ¥3（1 元 = 7.5 分钟）",
            "⌛ 条件单过期了：金币 1 元 ≥ 7.5 分钟就买 30 分钟",
            "⚠️ 条件单钱不够",
            "条件单已撤销：金币 1 元 ≥ 7.5 分钟就买 30 分钟",
        ), listOf(buy, sell, o("buy", "expired"), o("buy", "failed").put("reason", "钱不够"),
            o("buy", "canceled").put("status_text", "已撤销")).map(MarketUi::orderResult))
    }

    @Test fun noticeOrdersFirstOnlyRecordsThenTellsEachEndedOrderOnce() {
        fun o(id: Long, status: String) = JSONObject().put("id", id).put("status", status).put("direction", "buy")
        // Null stands for nothing noticed yet.
        Store.noticedOrders = null
        // The first call only records ended order 1 and shows no toast; open order 2 is not
        // recorded.
        MarketUi.noticeOrders(app, listOf(o(1, "filled"), o(2, "open"))); idle()
        assertEquals("1", Store.noticedOrders)
        assertEquals(0, ShadowToast.shownToastCount())
        // Order 3 ended since the last call, so exactly one toast tells of it.
        MarketUi.noticeOrders(app, listOf(o(1, "filled"), o(2, "open"), o(3, "expired"))); idle()
        assertEquals(MarketUi.orderResult(o(3, "expired")), ShadowToast.getTextOfLatestToast())
        // Nothing new has ended, so the toast count stays at 1.
        MarketUi.noticeOrders(app, listOf(o(1, "filled"), o(3, "expired"))); idle()
        assertEquals(1, ShadowToast.shownToastCount())
        Store.noticedOrders = (1L..60).joinToString(",")
        MarketUi.noticeOrders(app, listOf(o(61, "failed"))); idle()
        // Adding 61 to 60 kept ids drops the oldest, 1.
        assertEquals((2L..61).joinToString(","), Store.noticedOrders)     // the newest 60 are kept
    }

    @Test fun updateIsOfferedOnlyForANewerVersionWithAUrl() {
        // The server has a trailing slash; the joined url below has no double slash.
        Store.server = "http://family.test:8/"
        fun offer(code: Int, url: String): JSONObject? {
            Store.config = JSONObject().put("latest_app", JSONObject().put("version_code", code).put("version_name", "2.0").put("url", url))
            return ApkUpdater.available()
        }
        Store.config = JSONObject()
        assertNull(ApkUpdater.available())
        // Version code 46 gets no offer while 47 does.
        assertNull(offer(46, "/kidlock.apk"))
        // A blank url gives no offer.
        assertNull(offer(47, " "))
        val o = offer(47, "/kidlock.apk")!!
        assertEquals(listOf(47, "2.0", "http://family.test:8/kidlock.apk"), listOf(o.get("version_code"), o.get("version_name"), o.get("url")))
        // An absolute url is kept as it is, not joined to the server.
        assertEquals("https://cdn.test/k.apk", offer(47, "https://cdn.test/k.apk")!!.getString("url"))
    }

    @Test fun wechatPagesGetPlainNamesFinderFirst() {
        val m = "com.tencent.mm."
        val pages = mapOf(
            "plugin.finder.ui.FinderHomeUI" to "视频号",
            "plugin.finder.live.ui.FinderAnchorUI" to "视频号直播",
            "plugin.finder.ui.FinderLiveEntranceUI" to "视频号直播",
            "ui.LauncherUI" to "微信首页（聊天列表）",
            "ui.ChattingUI" to "聊天",
            "ui.chatting.gallery.ImageGalleryUI" to "聊天",
            "ui.tools.ImageGalleryUI" to "看群里发的图片、视频",
            "plugin.appbrand.ui.AppBrandUI" to "小程序 / 小游戏",
            "plugin.webview.ui.tools.WebViewUI" to "网页、公众号文章",
            "plugin.sns.ui.SnsTimeLineUI" to "朋友圈",
            "plugin.voip.ui.VideoActivity" to "语音、视频通话",
            "plugin.scanner.ui.BaseScanUI" to "扫一扫",
            "plugin.brandservice.ui.BrandServiceIndexUI" to "公众号",
            "plugin.topstory.ui.TopStoryHomeUI" to "看一看",
            "plugin.search.ui.SearchUI" to "搜一搜",
            "plugin.record.ui.RecordMsgDetailUI" to "看视频",
            "plugin.fav.ui.FavoriteIndexUI" to "收藏",
            "plugin.setting.ui.SettingsUI" to "SettingsUI",
        )
        // The same class name gets a different page name under chatting than under tools;
        // SettingsUI has no plain name and comes back as its last name segment.
        assertEquals(pages, pages.mapValues { SubApps.pageName(m + it.key) })
    }
}

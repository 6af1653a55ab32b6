/*
 * Drives GuardService under Robolectric without a server. start sets up Store as a bound device on
 * a school-day morning, with the given rules and a PIN hash, then creates the service and invokes
 * its onServiceConnected by reflection. Tests send window-state accessibility events through open,
 * advance the main looper's clock with idle, and find the block overlay among the window manager's
 * shadow views. Time moves only through idleFor, so usage, grace, eye rests and the service tick
 * all advance in simulated seconds. stop destroys the service and checks that its running flag has
 * been cleared.
 */
package cn.weltevo.kidlock

import android.content.DialogInterface
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.weltevo.kidlock.databinding.OverlayBlockBinding
import java.security.MessageDigest
import java.time.Duration
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val game = "com.example.game"
    /**
     * Set only in start; stop checks isInitialized so that a test failing before start still tears
     * down.
     */
    private lateinit var ctl: ServiceController<GuardService>
    private val svc get() = ctl.get()

    /** Bound device at 10:00 on a school day, with the given rules and parent PIN 1234; the host connects the service. */
    private fun start(rules: String) {
        Store.server = "http://localhost:9"
        // A server address and a token make Store treat the device as bound.
        Store.token = "t"
        Store.anchorServerTime(ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, Store.ZONE).toInstant().toEpochMilli())
        // Lowercase hex SHA-256 of the salt "s" followed by "1234", stored with that salt so that
        // 1234 is the PIN the unlock test enters.
        val hash = MessageDigest.getInstance("SHA-256").digest("s1234".toByteArray()).joinToString("") { "%02x".format(it) }
        Store.config = JSONObject().put("rules", JSONObject(rules)).put("pin", JSONObject().put("salt", "s").put("hash", hash))
        ctl = Robolectric.buildService(GuardService::class.java).create()
        // Invoked by reflection with access forced on, taking the place of the system connecting
        // the service.
        GuardService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        // idle(0) runs whatever the connection posted without moving the clock.
        idle(0)
    }

    /**
     * Asserting that running is false after destroy means every test also checks that the service
     * clears its flag.
     */
    @After fun stop() { if (::ctl.isInitialized) ctl.destroy(); assertFalse(GuardService.running) }

    private fun idle(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
    /**
     * Each call acts as the user switching to a window of pkg with activity class cls.
     */
    private fun open(pkg: String, cls: String = "$pkg.Main") = svc.onAccessibilityEvent(
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg; className = cls })
    /**
     * The block overlay is recognised by its borrowCard view; null means no overlay is attached
     * now.
     */
    private fun overlay(): OverlayBlockBinding? =
        Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java)).views
            .lastOrNull { it.findViewById<View>(R.id.borrowCard) != null }?.let(OverlayBlockBinding::bind)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun <T : View> find(v: View, cls: Class<T>): T? {
        if (cls.isInstance(v)) return cls.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cls)?.let { return it }
        return null
    }
    /**
     * Builds BlockActivity from the intent that the overlay's button started, so its action extra
     * can be read.
     */
    private fun blockActivity() = Robolectric.buildActivity(BlockActivity::class.java, shadowOf(app).nextStartedActivity).setup()

    /**
     * A one-minute quota for both day types and one limited rule for the game; 60 seconds of use
     * empties the pool.
     */
    private val quota = """"daily":{"school":{"quota":1},"rest":{"quota":1}},"rules":[{"id":"g","name":"游戏","mode":"limit","apps":["$game"]}]"""

    @Test fun countsForegroundSecondsWithWeChatSplitWhileScreenOn() {
        start("{}")
        val finder = "com.tencent.mm.plugin.finder.ui.FinderHomeUI"
        // Expected: 3 seconds on the finder page and 2 on the launcher page, nothing for the own
        // app, and nothing for the game once the screen is off.
        open(SubApps.WECHAT, finder)
        idle(3)
        open(SubApps.WECHAT, "com.tencent.mm.ui.LauncherUI")
        idle(2)
        open(app.packageName, MainActivity::class.java.name)   // own app: free
        idle(2)
        open(game)
        // The screen goes off right after the game opens, so the following 4 seconds are not
        // counted.
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        idle(4)
        val day = Store.today()
        assertEquals(mapOf(SubApps.FINDER to 3L, SubApps.WECHAT to 2L), Store.usage(day))
        assertEquals(mapOf(finder to 3L, "com.tencent.mm.ui.LauncherUI" to 2L), Store.wechatPages(day))
    }

    @Test fun usedUpPoolBlocksAtOnceAndPinUnlockTakesOverlayDown() {
        start("{$quota}")
        Store.addUsage(game, Store.today(), 60)
        open(game)
        val o = overlay()!!
        // Comparing with evaluate shows that the overlay displays the live decision's reason.
        assertEquals(Policy.evaluate(game, svc::isExempt).reason, o.reason.text.toString())
        assertEquals("时间池里的时间用完啦，明天会存进新的时间", o.reason.text.toString())
        open(app.packageName, MainActivity::class.java.name)   // left: the overlay goes
        assertNull(overlay())
        open(game)
        overlay()!!.unlock.performClick()
        val block = blockActivity()
        assertEquals("pin", block.intent.getStringExtra("action"))
        idle(1)                                                 // still in front: the tick puts it back
        assertNotNull(overlay())
        // The right PIN in BlockActivity's dialog removes the overlay, and then a duration list is
        // offered.
        dialog().apply { find(window!!.decorView, EditText::class.java)!!.setText("1234"); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle(0)
        assertNull(overlay())
        dialog().listView.let { it.performItemClick(it, 0, 0) }   // 15 minutes
        idle(0)
        // Requires at least 14 minutes ahead, a minute of slack below the 15 chosen.
        assertTrue(Store.localUnlockUntil >= Store.now() + 14 * 60_000L)
        idle(5)
        assertNull(overlay())
        // After the unlock, BlockActivity finishes itself.
        assertTrue(block.get().isFinishing)
    }

    @Test fun appInUseGetsGraceMinutesBeforeBlock() {
        // A two-minute grace, with 30 of the pool's 60 seconds already used.
        start("{$quota,\"graceMinutes\":2}")
        Store.addUsage(game, Store.today(), 30)
        open(game)
        idle(30)                                                // pool runs out while playing
        assertFalse(Policy.evaluate(game, svc::isExempt).allowed)
        // At 140 seconds, still inside the grace: the pool ran out at 30 seconds, so the grace
        // lasts until 150.
        idle(110)
        assertNull(overlay())
        idle(15)
        // At 155 seconds the grace is over and the overlay is up.
        assertNotNull(overlay())
    }

    @Test fun minuteOfUseStartsRestShownOnOverlayAndHomeEyeCard() {
        // A one-minute rest after every minute of use.
        start("""{"eyeBreak":{"every":1,"rest":1}}""")
        open(game)
        idle(60)
        val o = overlay()!!
        assertTrue(o.reason.text.contains("连续用了 1 分钟"))
        assertEquals(View.VISIBLE, o.eyeCard.visibility)
        assertTrue(o.eyeApps.childCount > 0)
        // The rest ends about 60 seconds from now, with up to a second of slack for where in the
        // tick it began.
        assertTrue(Store.breakUntil - Store.now() in 59_000L..60_000L)
        assertEquals(60L, Store.eyeRound()!!.optJSONObject("apps")!!.optLong(game))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The home screen reads the same eye round: 0% and a visible list of apps.
        assertEquals("0%", home.get().findViewById<TextView>(R.id.eyeValue).text.toString())
        assertEquals(View.VISIBLE, home.get().findViewById<View>(R.id.eyeAppsTitle).visibility)
        home.pause()
        idle(61)                                                // rest over: allowed again
        assertNull(overlay())
    }

    @Test fun extendedRestSettlesIntoRestAfterUseContinues() {
        // extendTimes 1 allows a single extension, so the button shows once and is hidden
        // afterwards.
        start("""{"eyeBreak":{"every":1,"rest":1,"extendTimes":1}}""")
        open(game)
        idle(60)
        val o = overlay()!!
        assertEquals(View.VISIBLE, o.extend.visibility)
        o.extend.performClick()
        // The extension runs one minute from the click.
        val until = Store.now() + 60_000L
        assertNull(overlay())
        assertEquals(until, Store.eyeExtendUntil)
        assertTrue(Store.eyeExtPending)
        idle(59)
        assertNull(overlay())
        idle(2)
        assertFalse(Store.eyeExtPending)
        // After 61 seconds the pending extension settles into a rest that ends one minute after
        // the extension's end.
        assertEquals(until + 60_000L, Store.breakUntil)
        assertEquals("延长的时间到啦，休息一下眼睛，看看远处吧", overlay()!!.reason.text.toString())
        assertEquals(View.GONE, overlay()!!.extend.visibility)
    }

    @Test fun exitThroughBlockActivityStopsAllLimits() {
        start("{$quota}")
        Store.addUsage(game, Store.today(), 60)
        open(game)
        // Exit goes through BlockActivity with action "exit", and accepting its dialog sets
        // localDisabled.
        overlay()!!.exit.performClick()
        val block = blockActivity()
        assertEquals("exit", block.intent.getStringExtra("action"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(Store.localDisabled)
        idle(3)
        assertNull(overlay())
        // Limits stop, but the service keeps running.
        assertTrue(GuardService.running)
    }
}

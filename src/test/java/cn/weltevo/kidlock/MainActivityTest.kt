/*
 * Checks MainActivity against a fixed Store: a bound device on a school-day morning, with one
 * limited game rule whose window and break times feed the jar hint. Each test renders the activity
 * under Robolectric and reads its views, the accessibility settings string, back handling in the
 * bottom navigation, or the mistakes WebView's JavaScript bridge.
 */
package cn.weltevo.kidlock

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every test sees the same clock and rules.
     */
    @Before
    fun bound() {
        Store.server = "http://127.0.0.1:9"
        Store.token = "t"
        // Monday 14 December 2026, 10:00 in Asia/Shanghai: a school day, before the jar's window.
        Store.anchorServerTime(ZonedDateTime.of(2026, 12, 14, 10, 0, 0, 0, Store.ZONE).toInstant().toEpochMilli())
        // The game rule's 18:00–21:00 window makes 10:00 too early, and the first jar's hint
        // reports this.
        Store.config = JSONObject("""{"rules":{"daily":{"school":{"quota":60,"blocks":[["21:30","07:00"]]}},
            "rules":[{"id":"games","name":"游戏","mode":"limit","apps":["com.example.game"],
              "days":{"school":{"quota":30,"windows":[["18:00","21:00"]],"blocks":[["12:00","13:00"]]}}}]}}""")
    }

    @Test
    fun homeScreenRendersDateLineAndJarWindows() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The date line ends with the weekday character for Monday.
        assertTrue(a.findViewById<TextView>(R.id.dateLine).text.endsWith("一"))
        val hint = a.findViewById<ViewGroup>(R.id.jars).getChildAt(0).findViewById<TextView>(R.id.hint).text.toString()
        assertTrue(hint, hint.startsWith("18:00 以后可以用") && hint.contains("18:00–21:00"))
    }

    @Test
    fun serviceOnFindsGuardInColonSeparatedList() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Reader:cn.weltevo.kidlock/cn.weltevo.kidlock.GuardService")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.setupCard).visibility)
    }

    @Test
    fun backStillLeavesTheMistakesTabAfterBackLeftTheApp() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        a.onBackPressedDispatcher.onBackPressed() // on the time tab: back leaves the app
        c.pause().stop().restart().start().resume() // and the child comes back to it
        val nav = a.findViewById<BottomNavigationView>(R.id.bottomNav)
        // The mistakes tab is chosen after coming back; back must then return to the time tab
        // instead of leaving the app again.
        nav.selectedItemId = R.id.nav_mistakes
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.nav_time, nav.selectedItemId)
    }

    @Test
    fun mistakesBridgeIsRegisteredAsKidLock() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric's WebView shadow keeps each JavaScript interface under the name it was added
        // with.
        val bridge = shadowOf(a.findViewById<WebView>(R.id.mistakesWeb)).getJavascriptInterface("KidLock")
        val pending = bridge.javaClass.getMethod("snapPending").invoke(bridge)
        // The bridge's snapPending returns the same string as Snaps.pending for this activity.
        assertEquals(Snaps.pending(a).toString(), pending)
    }
}

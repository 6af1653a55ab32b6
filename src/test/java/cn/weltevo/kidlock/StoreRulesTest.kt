package cn.weltevo.kidlock

import java.time.Duration
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowSystemClock

/** The rules under Store: the eye rounds log, the usage days kept and merged, the anchored clock. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private fun at(dt: String) = LocalDateTime.parse(dt).atZone(Store.ZONE).toInstant().toEpochMilli()

    @Before fun bind() {
        Store.init(RuntimeEnvironment.getApplication())
        Store.token = "t"
    }

    @Test fun eyeLogVersionsSyncAndKeeps40() {
        val a = JSONObject().put("id", "a")
        Store.saveEyeRound(a)
        Store.saveEyeRound(JSONObject().put("id", "b"))
        Store.saveEyeRound(JSONObject(a.toString()).put("x", 1)) // same id: replaced in place, v raised
        val sent = Store.eyeForSync()
        assertEquals("""[{"id":"a","v":2,"dirty":true,"x":1},{"id":"b","v":1,"dirty":true}]""", sent.toString())
        // A round saved again while it was being sent stays dirty; the unchanged one is clean.
        Store.saveEyeRound(JSONObject(sent.getJSONObject(0).toString()))
        Store.eyeSynced(sent)
        assertEquals("""[{"id":"a","v":3,"dirty":true,"x":1}]""", Store.eyeForSync().toString())
        // Only the newest 40 rounds are kept (a, b and r0..r4 go); a sync sends 20 at a time.
        for (i in 0 until 45) Store.saveEyeRound(JSONObject().put("id", "r$i"))
        Store.eyeSynced(Store.eyeForSync())
        val second = Store.eyeForSync()
        assertEquals((5..24).map { "r$it" }, second.objects().map { it.getString("id") })
        Store.eyeSynced(second)
        assertEquals(0, Store.eyeForSync().length())
    }

    @Test fun usagePrunesOldDaysAndMergesUp() {
        Store.anchorServerTime(at("2026-03-04T10:00"))
        Store.addUsage("p", "2026-02-20", 30) // a late write for an old day is kept until the next write
        assertEquals(mapOf("p" to 30L), Store.usage("2026-02-20"))
        Store.addUsage("p", "2026-03-03", 50)
        Store.addUsage("p", "2026-03-04", 60)
        Store.addUsage("p", "2026-03-04", 15)
        Store.addUsage("p", "2026-03-04", -20)
        assertEquals(emptyMap<String, Long>(), Store.usage("2026-02-20"))
        assertEquals(mapOf("p" to 50L), Store.usage("2026-03-03"))
        assertEquals(mapOf("p" to 75L), Store.usage("2026-03-04"))
        // The server's use never lowers a local value, adds new apps and prunes no day.
        Store.mergeServerUsage("2026-02-20", JSONObject().put("p", 5))
        Store.mergeServerUsage("2026-03-04", JSONObject().put("p", 40).put("q", 100))
        assertEquals(mapOf("p" to 75L, "q" to 100L), Store.usage("2026-03-04"))
        assertEquals(mapOf("p" to 50L), Store.usage("2026-03-03"))
        assertEquals(mapOf("p" to 5L), Store.usage("2026-02-20"))
    }

    @Test fun nowFollowsAnchorUntilReboot() {
        val t = at("2020-01-01T23:59:30")
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        Store.anchorServerTime(t)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90))
        assertEquals(t + 90_000, Store.now())
        assertEquals("2020-01-02", Store.today())
        ShadowPausedSystemClock.reset() // a reboot: elapsed time starts again below the anchor's
        assertTrue(Math.abs(Store.now() - System.currentTimeMillis()) < 5_000)
        // An anchor taken yesterday, an hour into a boot that has ended; this boot has been up
        // longer than that (two hours), so only the boot moment tells of the reboot.
        val day = Duration.ofDays(1).toMillis()
        RuntimeEnvironment.getApplication().getSharedPreferences("kidlock", 0).edit()
            .putLong("anchor_server", t - day).putLong("anchor_elapsed", 3_600_000)
            .putLong("anchor_boot", System.currentTimeMillis() - day - 3_600_000).apply()
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        assertTrue(Math.abs(Store.now() - System.currentTimeMillis()) < 5_000)
    }
}

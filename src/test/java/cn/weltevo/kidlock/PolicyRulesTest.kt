package cn.weltevo.kidlock

import cn.weltevo.kidlock.Policy.Decision
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under Policy: evaluate's order, the time pool's carry and loans, the eye break's use and settling. */
@RunWith(RobolectricTestRunner::class)
class PolicyRulesTest {
    private val no: (String) -> Boolean = { false }
    private fun at(day: String, hm: String) = LocalDateTime.parse("${day}T$hm").atZone(Store.ZONE).toInstant().toEpochMilli()
    private fun cfg(json: String) { Store.config = JSONObject(json) }

    @Before fun bind() {
        Store.init(RuntimeEnvironment.getApplication())
        Store.token = "t"
    }

    @Test fun evaluateChecksInOrder() {
        val d = "2026-03-02" // a Monday: a school day
        val rules = """{defaultPolicy:"block", borrowLimit:30, eyeBreak:{every:20, rest:5},
            daily:{school:{quota:60, max:40, blocks:[["22:00","06:30"]]}},
            rules:[{id:"a", name:"A", mode:"always", apps:["p.a"]}, {id:"b", name:"B", mode:"block", apps:["p.b"]},
              {id:"g", name:"G", mode:"limit", apps:["p.g"], days:{school:{quota:20, windows:[["08:00","09:00"],["17:00","21:00"]],
                blocks:[["12:00","13:00"],["18:00","18:30"]]}}},
              {id:"z", name:"Z", mode:"limit", apps:["p.z"], days:{school:{quota:0}}}]"""
        cfg("{rules:$rules}}")
        fun ev(pkg: String, hm: String): Decision { Store.anchorServerTime(at(d, hm)); return Policy.evaluate(pkg, no) }
        val blocked = Decision(false, "「B」不在我们的约定里哦", ruleName = "B")
        val unknown = Decision(false, "这个 App 还没加进我们的约定，可以和爸爸妈妈商量一下")
        val bed = Decision(false, "现在是休息时间啦，让眼睛也睡一觉吧", nextOpen = "06:30", wholeDevice = true)
        val eye = Decision(false, "已经连续用了 20 分钟啦，休息一下眼睛，看看远处吧", nextOpen = "10:04", wholeDevice = true,
            kind = "eyeBreak", canExtend = true)

        // Eye rest: a block rule refuses first; the rest comes before the default block; always apps
        // pass unless the break covers all apps; a running extension lifts the rest.
        Store.breakUntil = at(d, "10:03") + 20_000
        assertEquals(blocked, ev("p.b", "10:00"))
        assertEquals(eye, ev("p.new", "10:00"))
        assertTrue(ev("p.a", "10:00").allowed)
        Store.eyeExtendUntil = at(d, "10:05")
        assertEquals(unknown, ev("p.new", "10:00"))
        Store.eyeExtendUntil = 0
        cfg("{rules:${rules.replace("rest:5}", "rest:5, allApps:true}")}}}")
        assertEquals(eye, ev("p.a", "10:00"))
        Store.breakUntil = 0

        // The default block comes before the bedtime, which crosses midnight and ends before its end minute.
        assertEquals(unknown, ev("p.new", "23:00"))
        assertEquals(bed, ev("p.g", "23:00"))
        assertEquals(bed, ev("p.g", "05:00"))
        // Windows come before rule blocks and end before their end minute; after the last one the app
        // is closed for the day.
        val early = Decision(false, "「G」的时间还没到哦", nextOpen = "08:00", ruleName = "G")
        assertEquals(early, ev("p.g", "06:30"))
        assertEquals(early.copy(nextOpen = "17:00"), ev("p.g", "12:30"))
        assertEquals(Decision(false, "今天「G」的时间已经过啦，明天再来", ruleName = "G"), ev("p.g", "21:00"))
        assertEquals(Decision(false, "今天不是玩「Z」的日子哦", ruleName = "Z"), ev("p.z", "17:30"))
        assertTrue(ev("p.g", "08:30").allowed)

        // The rule's quota used up: rule blocks still come first.
        Store.addUsage("p.g", d, 1200)
        assertEquals(Decision(false, "今天「G」约好的时间用完啦，明天再来", ruleName = "G"), ev("p.g", "17:30"))
        assertEquals(Decision(false, "现在是「G」的休息时间哦", nextOpen = "18:30", ruleName = "G"), ev("p.g", "18:15"))
        // The daily cap (40 min) used up: it comes before the windows.
        Store.addUsage("p.other", d, 1200)
        assertEquals(Decision(false, "今天最多用 40 分钟，已经用完啦，明天再玩", wholeDevice = true), ev("p.g", "12:30"))
        // The pool (60 min) used up: it comes before the cap, offers borrowing, and bedtime still comes first.
        Store.addUsage("p.other", d, 1200)
        assertEquals(Decision(false, "时间池里的时间用完啦，明天会存进新的时间", wholeDevice = true, canBorrow = true), ev("p.g", "17:30"))
        assertEquals(bed, ev("p.g", "23:00"))
        assertTrue(ev("p.a", "23:00").allowed)
    }

    @Test fun windowsDropUnparsablePairs() {
        cfg("""{rules:{daily:{school:{blocks:[["22:00","6:30"],["7:5","08:00"],["09:00","09:00"],["bad"],["10:00","x"],["12:00","13:00"]]}}}}""")
        assertEquals(listOf("22:00–06:30", "12:00–13:00"), Policy.blocksText("school"))
    }

    @Test fun carryWalksSevenDaysWithDailyCap() {
        val w = "2026-03-04"
        Store.anchorServerTime(at(w, "10:00"))
        val daily = "daily:{school:{quota:60}, rest:{quota:60}}"
        // Mon: 10 + 60 = 70, capped to 30; Tue: 30 + 60 + 5 borrowed - 80 (4770 s rounds up) = 15.
        // A cap applied only at the end would give 30.
        Store.mergeServerUsage("2026-03-03", JSONObject().put("p", 4770))
        cfg("""{rules:{bankCap:30, $daily}, account:{day:"2026-03-02", carry:10},
            adjustments:[{day:"2026-03-03", target:"borrow", minutes:5}]}""")
        assertEquals(15L, Policy.carryFor(w, no))
        // An anchor ten days back walks only seven days; an anchor on the day keeps the stored carry.
        cfg("""{rules:{$daily}, account:{day:"2026-02-22", carry:0}}""")
        assertEquals(420L, Policy.carryFor(w, no))
        cfg("""{rules:{bankCap:30, $daily}, account:{day:"$w", carry:-70}}""")
        assertEquals(-70L, Policy.carryFor(w, no))
        // A negative carry takes from the quota, floored at 0.
        assertEquals(0L, Policy.totalAllowed(w, no))
        cfg("""{rules:{$daily}, account:{day:"$w", carry:-10}}""")
        assertEquals(3000L, Policy.totalAllowed(w, no))
    }

    @Test fun borrowAndRepayLimits() {
        val w = "2026-03-04"
        val vac = "2026-03-05"
        Store.anchorServerTime(at(w, "10:00"))
        Store.addUsage("p", w, 3300)
        fun set(limit: Int, debt: Int) = cfg("""{rules:{borrowLimit:$limit, daily:{school:{quota:60}}},
            calendar:{"$vac":"vacation"}, account:{day:"$w", debt:$debt}}""")
        set(30, 10)
        assertEquals(20L, Policy.borrowAvailable(w, no))
        assertEquals(0L, Policy.borrowAvailable(vac, no)) // no quota that day
        // Repaying is capped by the 5 minutes left in the pool; with no quota all debt can go.
        assertEquals(5L, Policy.repayAvailable(w, no))
        assertEquals(10L, Policy.repayAvailable(vac, no))
        set(30, 40)
        assertEquals(0L, Policy.borrowAvailable(w, no))
    }

    @Test fun eyeUseRecoversAndSettles() {
        cfg("{rules:{eyeBreak:{every:20, rest:5}}}")
        val t = at("2026-03-04", "10:00")
        val m = 60_000L
        // Idle time pays use back at every/rest, never below 0; with no eye break nothing changes.
        assertEquals(360L, Policy.eyeRecover(600, 60))
        assertEquals(0L, Policy.eyeRecover(600, 1000))
        assertEquals(600L, Policy.eyeRecover(600, 60, null))
        Store.eyeSeconds = 600
        assertEquals(600L, Policy.eyeUsedAt(t + m))
        Store.eyeLastAt = t
        assertEquals(360L, Policy.eyeUsedAt(t + m))
        Store.eyeResetAt = t + 30_000 // a rest finished since the last record
        assertEquals(0L, Policy.eyeUsedAt(t + m))
        Store.eyeResetAt = t + 90_000 // still ahead
        assertEquals(360L, Policy.eyeUsedAt(t + m))
        Store.eyeResetAt = 0

        fun pend(restUntil: Long, ext: Long, last: Long, sec: Long) {
            Store.saveEyeRound(JSONObject().put("id", "r$restUntil").put("rest_until", restUntil))
            Store.breakUntil = t; Store.eyeExtFrom = t; Store.eyeResetAt = 0
            Store.eyeExtPending = true; Store.eyeExtendUntil = ext; Store.eyeLastAt = last; Store.eyeSeconds = sec
        }
        assertFalse(Policy.eyeSettle(t))
        // Still running: settled early only if use to the extension's end stays under every.
        pend(t, t + 5 * m, t + m, 1000)
        assertFalse(Policy.eyeSettle(t + m))
        assertTrue(Store.eyeExtPending)
        pend(t + 1, t + 5 * m, t + m, 900)
        assertTrue(Policy.eyeSettle(t + m))
        assertEquals(listOf(false, t + m, 0L, 0L), listOf(Store.eyeExtPending, Store.eyeExtendUntil, Store.breakUntil, Store.eyeResetAt))
        assertEquals("""{"id":"r${t + 1}","rest_until":${t + m},"v":2,"dirty":true,"rest_from":${t + m},"rested_in_ext":true}""",
            Store.eyeRound().toString())
        // Expired under every: settled at the extension's end, without rest.
        pend(t + 4_000, t + 5 * m, t + 4 * m, 1100)
        assertTrue(Policy.eyeSettle(t + 10 * m))
        assertEquals(t + 5 * m, Store.eyeExtendUntil)
        assertEquals(t + 5 * m, Store.eyeRound()!!.getLong("rest_from"))
        // Expired at every: rest from the last use; a round of another break (6 s off) is left alone.
        pend(t + 6_000, t + 5 * m, t + 5 * m - 10_000, 1300)
        assertTrue(Policy.eyeSettle(t + 10 * m))
        assertEquals(listOf(false, t + 10 * m - 10_000, t + 10 * m - 10_000), listOf(Store.eyeExtPending, Store.breakUntil, Store.eyeResetAt))
        assertEquals(1, Store.eyeRound()!!.getInt("v"))
        // A last use within 5 s of the end rests from the end.
        pend(t + 3_000, t + 5 * m, t + 5 * m - 2_000, 1300)
        assertTrue(Policy.eyeSettle(t + 10 * m))
        assertEquals(t + 10 * m, Store.breakUntil)
        assertEquals(listOf(t + 5 * m, t + 10 * m), Store.eyeRound()!!.let { listOf(it.getLong("rest_from"), it.getLong("rest_until")) })
    }
}

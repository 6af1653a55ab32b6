/*
 * Helpers that read JSON arrays as Kotlin lists, with a null array read as empty, and that format
 * durations.
 */
package cn.weltevo.kidlock

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.objects(): List<JSONObject> = List(this?.length() ?: 0) { this!!.optJSONObject(it) }.filterNotNull()
fun JSONArray?.strings(): List<String> = List(this?.length() ?: 0) { this!!.optString(it) }
fun JSONArray?.ints(): List<Int> = List(this?.length() ?: 0) { this!!.optInt(it) }
@JvmName("objectsOf") fun objects(a: JSONArray?): List<JSONObject> = a.objects()
@JvmName("stringsOf") fun strings(a: JSONArray?): List<String> = a.strings()

/** 剩/超时长，四舍五入到整分钟；大于 0 但不足一分钟时显示"不到 1 分钟"。 */
fun fmtDuration(sec: Long): String {
    // Adding 30 rounds to the nearest minute: 29 seconds gives 不到 1 分钟, and 3630 seconds gives 61
    // minutes, shown as 1小时1分.
    val m = (sec + 30) / 60
    if (m < 1) return if (sec > 0) "不到 1 分钟" else "0 分钟"
    val h = m / 60
    return if (h > 0) "${h}小时${if (m % 60 > 0) "${m % 60}分" else ""}" else "${m}分钟"
}

// 家长规则：每日时间池(结转、借用与还款) + 日封顶 + 全设备休息时段 + 按 App 规则的时间窗/休息时段/配额 + 护眼休息。
object Policy {
    val DAY_LABEL = mapOf("school" to "上学日", "rest" to "休息日", "vacation" to "长假")

    fun rules(): JSONObject = Store.config.optJSONObject("rules") ?: JSONObject()

    fun ruleList(): List<JSONObject> = rules().optJSONArray("rules").objects()

    fun active(): Boolean = Store.bound && !Store.localDisabled && !Store.config.optBoolean("paused", false)

    fun unlockedUntil(): Long = maxOf(Store.config.optLong("unlock_until", 0), Store.localUnlockUntil)
    /**
     * Uses the later of the parent-set and local unlock times; unlocked only while that time is
     * strictly after now.
     */
    fun unlocked(now: Long = Store.now()): Boolean = unlockedUntil() > now

    fun dayType(day: String = Store.today()): String {
        // A calendar entry for the day overrides the weekday rule. Weekdays are ISO numbers (1 =
        // Monday), and Monday to Friday are school days by default.
        Store.config.optJSONObject("calendar")?.optString(day)?.takeIf { it.isNotEmpty() }?.let { return it }
        val school = rules().optJSONArray("schoolWeekdays")?.ints() ?: listOf(1, 2, 3, 4, 5)
        return if (java.time.LocalDate.parse(day).dayOfWeek.value in school) "school" else "rest"
    }

    /**
     * If an app appears in several rules, the first rule wins.
     */
    fun ruleFor(pkg: String): JSONObject? = ruleList().firstOrNull { pkg in it.optJSONArray("apps").strings() }

    // 汇总某日某目标(total/borrow/repay 或规则 id)的调整分钟数
    private fun adjustMinutes(target: String, day: String): Long {
        val arr = Store.config.optJSONArray("adjustments") ?: return 0
        return arr.objects().filter { it.optString("day") == day && it.optString("target") == target }.sumOf { it.optLong("minutes") }
    }

    fun alwaysApps(): Set<String> = ruleList().filter { it.optString("mode") == "always" }.flatMap { it.optJSONArray("apps").strings() }.toSet()

    // 护眼设置：every/rest 均为正才启用；可延长次数 extendTimes 默认 1，限定在 0..5
    fun eyeBreak(): JSONObject? = rules().optJSONObject("eyeBreak")?.takeIf { it.optInt("every") > 0 && it.optInt("rest") > 0 }
    fun eyeExtendTimes(): Int = eyeBreak()?.optInt("extendTimes", 1)?.coerceIn(0, 5) ?: 0
    fun eyeAllApps(): Boolean = eyeBreak()?.optBoolean("allApps", false) == true
    /**
     * The device is resting only while breakUntil is ahead and no extension is running.
     */
    fun eyeResting(now: Long = Store.now()): Boolean = Store.breakUntil > now && Store.eyeExtendUntil <= now && eyeBreak() != null
    // 还有延长次数且没有选择直接休息，才能延长
    fun eyeCanExtend(): Boolean = !Store.eyeRestChosen && Store.eyeExtendCount < eyeExtendTimes()
    // 该包的前台使用是否计入护眼：非豁免，且为全体 App 模式或不属于 always 规则
    fun eyeCounts(pkg: String, exempt: (String) -> Boolean): Boolean =
        !exempt(pkg) && (eyeAllApps() || pkg !in alwaysApps())

    // 闲置时按 every/rest 的比例从已用秒数中扣回
    fun eyeRecover(usedSec: Long, idleSec: Long, eb: JSONObject? = eyeBreak()): Long {
        val every = eb?.optInt("every") ?: return usedSec
        val restMin = eb.optInt("rest")
        if (restMin <= 0) return usedSec
        if (idleSec <= 0 || usedSec <= 0) return maxOf(0L, usedSec)
        // Idle time pays back use at the ratio every/rest. Example: every = 20, rest = 5 and 60 s
        // idle recover 240 s. The result never goes below 0.
        return maxOf(0L, usedSec - idleSec * every / restMin)
    }

    // 时刻 t 的连续使用秒数：休息结束后归零，否则按上次记录后的闲置时长扣回
    fun eyeUsedAt(t: Long): Long {
        val eb = eyeBreak() ?: return 0L
        val lastAt = Store.eyeLastAt
        if (lastAt <= 0) return Store.eyeSeconds // 没有上次记录时间，按现量
        // A rest that finished after the last record and is not in the future means the streak has
        // been cleared.
        if (lastAt < Store.eyeResetAt && Store.eyeResetAt <= t) return 0L // 上次记录之后已休息完毕
        return eyeRecover(Store.eyeSeconds, maxOf(0, t - lastAt) / 1000, eb)
    }
    fun eyeUsedNow(now: Long = Store.now()): Long = eyeUsedAt(now)

    /** The saved eye round of the current break: its rest_until is within 5 s of breakUntil. */
    fun breakRound(): JSONObject? = Store.eyeRound()?.takeIf { kotlin.math.abs(it.optLong("rest_until") - Store.breakUntil) < 5_000L }

    // 结算待定的延长：
    // - 延长期内或到期时用量不足 every：不再休息，结束本轮；
    // - 用量已满 every：从实际停用时刻(或延长到期)开始短休息。
    fun eyeSettle(now: Long = Store.now()): Boolean {
        if (!Store.eyeExtPending) return false
        val eb = eyeBreak() ?: return false
        val everySec = eb.optInt("every") * 60L
        val restMs = maxOf(1, eb.optInt("rest")) * 60_000L
        val planAt = Store.eyeExtendUntil
        // Only the current break's round is updated, so a round from an earlier break is left untouched.
        val round = breakRound()
        if (planAt > now) {
            // This projects use to the end of the extension as current use plus the seconds left.
            // Example: every = 20 gives 1200 s; 900 s used with 200 s left gives 1100 < 1200, so
            // the round can be settled now without a rest.
            if (eyeUsedAt(now) + (planAt - now) / 1000 < everySec) {
                settleWithoutRest(planAt, round, now)
                return true
            }
            return false
        }
        // The extension has expired, so use is measured at its end rather than now.
        if (eyeUsedAt(planAt) < everySec) {
            settleWithoutRest(planAt, round, planAt)
            return true
        }
        // Rest starts from the later of the last recorded use and the extension start, but only if
        // that time is positive and at least 5 s before the extension end. Otherwise it starts at
        // the extension end. With rest = 5 the break then lasts 300000 ms from that point.
        val restAt = maxOf(Store.eyeLastAt, Store.eyeExtFrom).takeIf { it in 1..<(planAt - 5_000) } ?: planAt
        Store.eyeExtPending = false
        Store.breakUntil = restAt + restMs
        Store.eyeResetAt = Store.breakUntil
        round?.put("rest_from", restAt)?.put("rest_until", Store.breakUntil)?.let(Store::saveEyeRound)
        return true
    }

    private fun settleWithoutRest(extendUntil: Long, round: JSONObject?, at: Long) {
        Store.eyeExtPending = false
        Store.eyeExtendUntil = minOf(extendUntil, at)
        Store.breakUntil = 0
        Store.eyeResetAt = 0
        round?.put("rest_from", at)?.put("rest_until", at)?.put("rested_in_ext", true)?.let(Store::saveEyeRound)
    }

    // 本轮连续使用中各 App 的用量；当前无连续使用时为空
    fun eyeAppsNow(now: Long = Store.now()): List<Pair<String, Long>> =
        if (eyeUsedNow(now) == 0L) emptyList()
        else EyeUi.appsOf(Store.eyeApps)

    fun eyeIdleNow(now: Long = Store.now()): Long =
        if (eyeUsedNow(now) == 0L || Store.eyeLastAt <= 0) 0L else maxOf(0, (now - Store.eyeLastAt) / 1000)

    fun account(): JSONObject = Store.config.optJSONObject("account") ?: JSONObject()
    /**
     * Null when the key is missing or JSON null, meaning no cap.
     */
    fun bankCap(): Long? = if (rules().isNull("bankCap") || !rules().has("bankCap")) null else rules().optLong("bankCap")
    fun borrowLimit(): Long = rules().optLong("borrowLimit", 0)

    fun quotaOf(day: String): Long? = rules().optJSONObject("daily")?.optJSONObject(dayType(day))?.let { if (it.isNull("quota") || !it.has("quota")) null else it.optLong("quota") }
    // 日封顶（分钟）；null=不限
    fun maxUseOf(day: String): Long? = rules().optJSONObject("daily")?.optJSONObject(dayType(day))?.let { if (it.isNull("max") || !it.has("max")) null else it.optLong("max") }
    fun capLeftSeconds(day: String, exempt: (String) -> Boolean): Long? = maxUseOf(day)?.let { maxOf(0, it * 60 - totalUsed(day, exempt)) }

    // 时间池的调整：total/borrow/repay；规则自己的调整按 id 在 ruleAllowed 里算
    private fun poolAdjust(day: String): Long = adjustMinutes("total", day) + adjustMinutes("borrow", day) + adjustMinutes("repay", day)

    // 从账户锚点日逐日结转到 day(最多 7 天)，bankCap 每日应用
    fun carryFor(day: String, exempt: (String) -> Boolean): Long {
        val acct = account()
        var acctDay = acct.optString("day")   // 结转锚点(YYYY-MM-DD);空=无结转
        var carry = acct.optLong("carry", 0)
        // An empty anchor, or one not before day, returns the stored carry unchanged.
        if (acctDay.isEmpty() || acctDay >= day) return carry
        var d = acctDay
        var guard = 0
        // ISO dates compare correctly as strings. The guard stops after 7 days, so an older anchor
        // carries only its first 7 days.
        while (d < day && guard++ < 7) {
            val q = quotaOf(d)
            carry += (q ?: 0)
            carry += poolAdjust(d)
            // Used seconds are rounded to the nearest minute, so 89 s counts as 1 and 90 s as 2.
            // Use is only deducted on days that have a quota.
            carry -= if (q == null) 0 else (totalUsed(d, exempt) + 30) / 60
            // The cap is applied after each day, so a high balance cannot build up over several
            // days before being clipped.
            bankCap()?.let { carry = minOf(it, carry) }   // bankCap 每日应用(不只末尾)
            d = java.time.LocalDate.parse(d).plusDays(1).toString()
        }
        return carry
    }

    fun borrowedOn(day: String): Long = maxOf(0, adjustMinutes("borrow", day))
    fun owedMinutes(day: String = Store.today(), exempt: (String) -> Boolean = { false }): Long = maxOf(0, account().optLong("debt", 0))   // 欠款取自账户的 debt

    fun borrowAvailable(day: String, exempt: (String) -> Boolean): Long {
        if (borrowLimit() <= 0 || quotaOf(day) == null) return 0
        // Zero when borrowing is off or the day has no quota; otherwise it is the limit minus
        // current debt.
        return maxOf(0, borrowLimit() - owedMinutes())
    }

    // 时间池剩余(分钟)；无配额时为 null
    fun poolLeftMinutes(day: String, exempt: (String) -> Boolean): Long? = totalAllowed(day, exempt)?.let { maxOf(0, it - totalUsed(day, exempt)) / 60 }
    /**
     * Repayment is capped by the minutes left in the pool. With no quota, all debt can be repaid.
     */
    fun repayAvailable(day: String, exempt: (String) -> Boolean): Long = minOf(owedMinutes(), poolLeftMinutes(day, exempt) ?: owedMinutes())

    // 计入时间池的用量(秒)：不含豁免包和 always 规则的 App
    fun totalUsed(day: String, exempt: (String) -> Boolean): Long {
        val always = alwaysApps()
        return Store.usage(day).filter { (pkg, _) -> !exempt(pkg) && pkg !in always }.values.sumOf { it }
    }

    fun ruleUsed(rule: JSONObject, day: String): Long {
        val set = rule.optJSONArray("apps").strings().toSet()
        return Store.usage(day).filterKeys { it in set }.values.sum()
    }

    fun totalAllowed(day: String, exempt: (String) -> Boolean): Long? {
        val q = quotaOf(day) ?: return null
        // Result is in seconds. A negative carry can cancel the quota, and the total is floored at
        // 0. Example: carry -10, quota 60, no adjustments gives 3000 s.
        return maxOf(0, (carryFor(day, exempt) + q + poolAdjust(day)) * 60)
    }

    fun ruleAllowed(rule: JSONObject, day: String): Long? =
        rule.optJSONObject("days")?.optJSONObject(dayType(day))?.let { d ->
            if (d.isNull("quota") || !d.has("quota")) null
            else maxOf(0, (d.optLong("quota") + adjustMinutes(rule.optString("id"), day)) * 60)
        }

    /**
     * Order matters. Always apps skip every check except an all-apps eye break. Block rules refuse
     * before the eye break. Device-wide checks (bedtime, pool, cap) run before per-rule windows
     * and quotas.
     */
    fun evaluate(pkg: String, exempt: (String) -> Boolean): Decision {
        if (!active() || exempt(pkg)) return Decision(true)
        val now = Store.now()
        val day = Store.dayOf(now)
        val z = Store.zoned(now)
        val min = z.hour * 60 + z.minute

        val rule = ruleFor(pkg)
        val name = rule?.optString("name")
        val mode = rule?.optString("mode")
        if (mode == "always") {
            if (!(eyeResting(now) && eyeAllApps())) return Decision(true)
        } else if (mode == "block") return Decision(false, "「$name」不在我们的约定里哦", ruleName = name)
        if (eyeResting(now)) {
            val eb = rules().optJSONObject("eyeBreak")
            val msg = if (Store.eyeExtendCount > 0) "延长的时间到啦，休息一下眼睛，看看远处吧"
                      else "已经连续用了 ${eb?.optInt("every") ?: 15} 分钟啦，休息一下眼睛，看看远处吧"
            val z = Store.zoned(Store.breakUntil)
            // The minute after the break's end minute is shown, since seconds are dropped and the
            // shown time must not come before the rest ends.
            val nextOpen = fmt(z.hour * 60 + z.minute + 1)
            return Decision(false, msg, nextOpen = nextOpen, wholeDevice = true, kind = "eyeBreak", canExtend = eyeCanExtend())
        }
        if (rule == null && rules().optString("defaultPolicy") == "block") return Decision(false, "这个 App 还没加进我们的约定，可以和爸爸妈妈商量一下")

        val dt = dayType(day)
        val daily = rules().optJSONObject("daily")?.optJSONObject(dt)
        windows(daily?.optJSONArray("blocks")).firstOrNull { inWindow(min, it) }?.let { b ->
            return Decision(false, "现在是休息时间啦，让眼睛也睡一觉吧", nextOpen = fmt(b.second), wholeDevice = true)
        }
        // 时间池用完：整机停用，还能借时可提供借用
        val allowed = totalAllowed(day, exempt)
        // The pool is checked before the daily cap, and borrowing is only offered when the pool
        // runs out.
        if (allowed != null && totalUsed(day, exempt) >= allowed) {
            val canBorrow = borrowAvailable(day, exempt) > 0
            return Decision(false, "时间池里的时间用完啦，明天会存进新的时间", wholeDevice = true, canBorrow = canBorrow)
        }
        // 日封顶用完：整机停用
        val capLeft = capLeftSeconds(day, exempt)
        if (capLeft != null && capLeft <= 0) {
            return Decision(false, "今天最多用 ${maxUseOf(day)} 分钟，已经用完啦，明天再玩", wholeDevice = true)
        }
        // 规则级时间窗：配置了时间窗时，只有窗内可用
        rule ?: return Decision(true)
        val dayRule = rule.optJSONObject("days")?.optJSONObject(dt)
        val wins = windows(dayRule?.optJSONArray("windows"))
        if (wins.isNotEmpty() && wins.none { inWindow(min, it) }) {
            // This is the earliest window start later today; if there is none, the app stays
            // closed for the rest of the day.
            val next = wins.map { it.first }.filter { it > min }.minOrNull()
            val msg = if (next != null) "「$name」的时间还没到哦" else "今天「$name」的时间已经过啦，明天再来"
            return Decision(false, msg, nextOpen = next?.let { fmt(it) }, ruleName = name)
        }
        // 规则级休息时段
        windows(dayRule?.optJSONArray("blocks")).firstOrNull { inWindow(min, it) }?.let { b ->
            return Decision(false, "现在是「$name」的休息时间哦", nextOpen = fmt(b.second), ruleName = name)
        }
        ruleAllowed(rule, day)?.let { a ->
            if (ruleUsed(rule, day) >= a) {
                // A zero quota means the app is not allowed that day at all, which gets a
                // different message from a used-up quota.
                val zero = (dayRule?.optLong("quota", 0) ?: 0) == 0L
                val msg = if (zero) "今天不是玩「$name」的日子哦" else "今天「$name」约好的时间用完啦，明天再来"
                return Decision(false, msg, ruleName = name)
            }
        }
        return Decision(true)
    }

    // 剩余秒数 = 时间池剩余与规则剩余中的较小者；都不限时为 null
    fun remaining(pkg: String, exempt: (String) -> Boolean): Long? {
        if (!active() || exempt(pkg) || unlocked()) return null
        val day = Store.today()
        val rule = ruleFor(pkg)
        if (rule?.optString("mode") == "always") return null
        // Not clamped, so an overrun shows as a negative number of seconds.
        val poolRem = totalAllowed(day, exempt)?.let { it - totalUsed(day, exempt) }
        val ruleRem = rule?.let { ruleAllowed(it, day)?.let { a -> a - ruleUsed(rule, day) } }
        return listOfNotNull(poolRem, ruleRem).minOrNull()
    }

    // 当前所处全设备休息时段的结束时刻；不在休息时段时为 null
    fun bedtimeEnd(): String? {
        if (!active() || unlocked()) return null
        val now = Store.now()
        val z = Store.zoned(now)
        val min = z.hour * 60 + z.minute
        val day = rules().optJSONObject("daily")?.optJSONObject(dayType(Store.dayOf(now)))
        return windows(day?.optJSONArray("blocks")).firstOrNull { inWindow(min, it) }?.let { fmt(it.second) }
    }

    fun ruleBlocksText(rule: JSONObject, day: String = Store.today()): List<String> =
        windows(rule.optJSONObject("days")?.optJSONObject(dayType(day))?.optJSONArray("blocks")).map { "${fmt(it.first)}–${fmt(it.second)}" }
    fun ruleWindowsText(rule: JSONObject, day: String = Store.today()): List<String> =
        windows(rule.optJSONObject("days")?.optJSONObject(dayType(day))?.optJSONArray("windows")).map { "${fmt(it.first)}–${fmt(it.second)}" }
    // type = rules.daily 的桶键，如 "school"/"rest"
    fun blocksText(type: String): List<String> =
        windows(rules().optJSONObject("daily")?.optJSONObject(type)?.optJSONArray("blocks")).map { "${fmt(it.first)}–${fmt(it.second)}" }
    // 某类型的每日配额(分钟)；null=不限
    fun dailyQuota(type: String): Long? =
        rules().optJSONObject("daily")?.optJSONObject(type)?.let {
            if (it.isNull("quota") || !it.has("quota")) null else it.optLong("quota") }

    // 汇总当前状态：时间池、各规则、护眼与本地解锁
    fun status(exempt: (String) -> Boolean, accessibility: Boolean, current: String?): JSONObject {
        val day = Store.today()
        val now = Store.now()
        val z = Store.zoned(now)
        val min = z.hour * 60 + z.minute
        val dt = dayType(day)

        val rulesArr = JSONArray()
        ruleList().forEach { r ->
            val mode = r.optString("mode")
            val used = ruleUsed(r, day)
            val allowed: Long? = if (mode == "limit") ruleAllowed(r, day) else null
            val winsList = windows(r.optJSONObject("days")?.optJSONObject(dt)?.optJSONArray("windows"))
            val blocksList = windows(r.optJSONObject("days")?.optJSONObject(dt)?.optJSONArray("blocks"))
            val curBlock = blocksList.firstOrNull { inWindow(min, it) }
            val state = when {
                mode == "always" -> "always"
                mode == "block" -> "blocked"
                winsList.isNotEmpty() && winsList.none { inWindow(min, it) } -> "window"
                curBlock != null -> "window"
                allowed != null && used >= allowed -> "quota"
                else -> "ok"
            }
            // 下次开放：在休息时段内取其结束时刻，否则取之后最早的时间窗起点
            val nextOpen = curBlock?.let { fmt(it.second) } ?: winsList.map { it.first }.filter { it > min }.minOrNull()?.let { fmt(it) }
            // allowed is reported only for limit rules.
            rulesArr.put(JSONObject().put("id", r.optString("id")).put("used", used)
                .put("allowed", allowed ?: JSONObject.NULL).put("state", state)
                .put("next_open", nextOpen ?: JSONObject.NULL))
        }

        val eb = eyeBreak()
        val eyeObj: Any = if (eb == null) JSONObject.NULL else
            JSONObject().put("every", eb.optInt("every")).put("rest", eb.optInt("rest"))
                .put("used", eyeUsedNow(now))
                .put("break_until", (if (Store.breakUntil > now) Store.breakUntil else JSONObject.NULL))
                .put("extend_until", (if (Store.eyeExtendUntil > now) Store.eyeExtendUntil else JSONObject.NULL))
                .put("extend_count", if (Store.breakUntil > now) Store.eyeExtendCount else 0)
                .put("extend_times", eyeExtendTimes())
                .put("apps", JSONObject().also { m -> eyeAppsNow(now).take(10).forEach { (k, v) -> m.put(k, v) } })
                .put("from", (if (eyeUsedNow(now) > 0 && Store.eyeFrom > 0) Store.eyeFrom else JSONObject.NULL))   // 本轮连续使用起点
                .put("paused", (if (eyeUsedNow(now) > 0) Store.eyePaused else 0L))
                .put("idle", eyeIdleNow(now))

        return JSONObject()
            .put("accessibility", accessibility)
            .put("local_disabled", Store.localDisabled)
            .put("day_type", dt)
            .put("total", JSONObject().put("used", totalUsed(day, exempt))
                .put("allowed", totalAllowed(day, exempt) ?: JSONObject.NULL)
                .put("carry", carryFor(day, exempt))
                .put("borrowed", borrowedOn(day)).put("borrow_available", borrowAvailable(day, exempt))
                .put("max_use", maxUseOf(day) ?: JSONObject.NULL)
                .put("cap_left", capLeftSeconds(day, exempt) ?: JSONObject.NULL))
            .put("rules", rulesArr)
            .put("current_app", current ?: JSONObject.NULL)
            .put("eye", eyeObj)
            .put("local_unlock_until", if (Store.localUnlockUntil > now) Store.localUnlockUntil else JSONObject.NULL)
            .put("updated_at", now)
    }

    // 起点大于终点的时段跨越零点
    fun inWindow(m: Int, w: Pair<Int, Int>): Boolean =
        if (w.first < w.second) m in w.first until w.second else m >= w.first || m < w.second

    /**
     * Accepts "H:MM" or "HH:MM" and returns minutes since midnight, e.g. "7:30" gives 450. Any
     * other form gives null.
     */
    private fun parse(s: String): Int? = Regex("""^(\d{1,2}):(\d{2})$""").find(s)?.destructured?.let { (h, mm) -> h.toInt() * 60 + mm.toInt() }
    /**
     * The hour wraps at 24, so 1440 formats as "00:00".
     */
    fun fmt(m: Int): String = "%02d:%02d".format((m / 60) % 24, m % 60)

    /**
     * Pairs with an unparsable end, or with equal start and end, are dropped.
     */
    private fun windows(a: JSONArray?): List<Pair<Int, Int>> = (a?.length() ?: 0).let { n ->
        (0 until n).mapNotNull { i -> a?.optJSONArray(i)?.let { w -> val s = parse(w.optString(0)) ?: return@mapNotNull null; val e = parse(w.optString(1)) ?: return@mapNotNull null; if (s == e) null else s to e } }
    }

    data class Decision(val allowed: Boolean, val reason: String = "", val nextOpen: String? = null,
                        val ruleName: String? = null, val wholeDevice: Boolean = false, val canBorrow: Boolean = false,
                        val kind: String = "", val canExtend: Boolean = false)
}

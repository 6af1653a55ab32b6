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

/** 剩/超时长，四舍五入到整分钟；大于 0 但不足一分钟时显示"不到 1 分钟"。 */
fun fmtDuration(sec: Long): String {
    // Adding 30 rounds to the nearest minute: 29 seconds gives 不到 1 分钟, and 3630 seconds gives 61
    // minutes, shown as 1小时1分.
    val m = (sec + 30) / 60
    if (m < 1) return if (sec > 0) "不到 1 分钟" else "0 分钟"
    val h = m / 60
    return if (h > 0) "${h}小时${if (m % 60 > 0) "${m % 60}分" else ""}" else "${m}分钟"
}

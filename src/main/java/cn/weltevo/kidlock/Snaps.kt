/*
 * Keeps a file-backed queue of photographed mistake items and pushes each one through upload, job
 * creation and submit on one background thread. add moves the photo into the snaps directory,
 * writes its JSON record and calls kick, which queues runAll on the single-thread executor; runAll
 * reads the records oldest first and hands each to sendOne. sendOne writes upload_id and job_id
 * into the record as soon as each step returns, so a retry resumes at the first unfinished step,
 * and it deletes both files once the submit is accepted. Failures either mark the record dead or
 * go through retryLater, which sets nextTryAt and schedules another kick; known and nextTryAt are
 * shared between callers and the worker thread.
 */
package cn.weltevo.kidlock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * 拍照错题的本地上传队列。
 * 照片存成 snaps/<id>.jpg，框题等信息存成 snaps/<id>.json，
 * 后台单线程按创建时间逐条上传、建任务、提交，失败时退避重试。
 */
object Snaps {
    const val MAX_EDGE = 2400        // 规范化后照片的最长边
    const val MAX_BOXES = 8

    /**
     * A single thread runs runAll, drop's deletions and the scheduled retry kicks one at a time,
     * so they never interleave their file reads and writes.
     */
    private val io = Executors.newSingleThreadScheduledExecutor()
    private val busy = AtomicBoolean(false)

    /**
     * 0 means no backoff; until this time, kick ignores calls that are not forced.
     */
    @Volatile private var nextTryAt = 0L
    /** 队列里有没有活干：null 还不清楚，true 有，false 没有待传的 */
    @Volatile private var known: Boolean? = null

    fun dir(ctx: Context): File = File(ctx.filesDir, "snaps").apply { mkdirs() }
    fun workDir(ctx: Context): File = File(dir(ctx), "work").apply { mkdirs() }

    /**
     * 把相机原片规范成一张长边 ≤2400 的 JPEG（质量 85），
     * 顺带按 EXIF 把旋转/镜像烤进像素。失败返回 false，源文件不删。
     */
    fun normalize(src: File, out: File): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        var sample = 1
        // Example: with a 6000x4000 source, 6000/2 = 3000 ≥ 2400 gives sample 2, and 6000/4 = 1500
        // stops the loop. The decoded longest edge stays at or above MAX_EDGE, so the matrix below
        // only ever shrinks.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_EDGE) sample *= 2
        val raw = BitmapFactory.decodeFile(src.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return false
        val m = Matrix()
        val mx = max(raw.width, raw.height)
        // The scale goes in before the orientation steps because each post call applies after the
        // ones already in the matrix.
        if (mx > MAX_EDGE) m.postScale(MAX_EDGE.toFloat() / mx, MAX_EDGE.toFloat() / mx)
        val orientation = try {
            ExifInterface(src.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
        } catch (_: Throwable) { 1 }
        // Orientation 1, and any value outside 2 to 8, leaves the matrix unchanged.
        when (orientation) {
            2 -> m.postScale(-1f, 1f)
            3 -> m.postRotate(180f)
            4 -> m.postScale(1f, -1f)
            5 -> { m.postRotate(90f); m.postScale(-1f, 1f) }
            6 -> m.postRotate(90f)
            7 -> { m.postRotate(270f); m.postScale(-1f, 1f) }
            8 -> m.postRotate(270f)
        }
        // createBitmap can return the source bitmap itself, so raw is recycled only when a
        // different object comes back.
        val bmp = if (m.isIdentity) raw else
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true).also {
                if (it !== raw) raw.recycle()
            }
        // The JPEG is written beside the target and then renamed, so out never holds a partly
        // written file; if the rename fails, the result is false.
        val tmp = File(out.path + ".tmp")
        tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bmp.recycle()
        return tmp.renameTo(out)
    }

    /**
     * 入队：照片 → snaps/<id>.jpg，框题写 snaps/<id>.json，
     * 然后叫上传线程立刻试一次，返回队列项 id。
     */
    fun add(ctx: Context, photo: File, rotate: Int, boxes: List<IntArray>, subjectId: Int?): String {
        // The id format matches the pattern that drop accepts.
        val id = "s" + System.currentTimeMillis()
        val pic = File(dir(ctx), id + ".jpg")
        if (!photo.renameTo(pic)) {
            photo.copyTo(pic, overwrite = true)   // rename 不成（如跨分区）就复制一份
            photo.delete()
        }
        val item = JSONObject()
            .put("id", id)
            .put("created", System.currentTimeMillis())
            .put("rotate", rotate)
            .put("boxes", JSONArray().apply { boxes.forEach { b -> put(JSONArray(b.toList())) } })
            .put("subject_id", subjectId ?: JSONObject.NULL)
        save(ctx, item)
        // Set before kick so that later non-forced kicks are not skipped while this item waits.
        known = true
        kick(ctx, now = true)
        return id
    }

    /** 列出队列状态。state: sending=在传 waiting=出错后正退避 error=传不进去 */
    fun pending(ctx: Context): JSONArray {
        val out = JSONArray()
        for (it in list(ctx)) {
            // dead wins over tries, so an item with a failed retry history that is later marked
            // dead shows as error.
            val state = when {
                it.optBoolean("dead") -> "error"
                it.optInt("tries") > 0 -> "waiting"
                else -> "sending"
            }
            out.put(JSONObject()
                .put("id", it.optString("id"))
                .put("created", it.optLong("created"))
                .put("box_count", it.optJSONArray("boxes")?.length() ?: 0)
                .put("state", state)
                .put("error", it.optString("error")))
        }
        return out
    }

    /** 删掉一条队列项 */
    fun drop(ctx: Context, id: String) {
        // Only the letter s followed by digits is accepted, so the id cannot point at a path
        // outside the snaps directory.
        if (!id.matches(Regex("s\\d+"))) return
        io.execute {
            File(dir(ctx), id + ".json").delete()
            File(dir(ctx), id + ".jpg").delete()
            // Reset to unknown so the next kick runs a full check instead of trusting the old
            // value.
            known = null
        }
    }

    /**
     * 叫上传线程干活。now=true 无视退避立刻试一次。
     * 否则 known==false 或还在退避期内就不起线程。
     */
    fun kick(ctx: Context, now: Boolean = false) {
        if (known == false && !now) return
        if (!now && System.currentTimeMillis() < nextTryAt) return
        // Only one runAll waits in the queue at a time; the flag clears as it starts, so a kick
        // that arrives during a run queues one more run after it instead of being dropped.
        if (!busy.compareAndSet(false, true)) return
        // The worker and the scheduled retries hold the application context rather than the
        // caller's.
        val app = ctx.applicationContext
        io.execute {
            busy.set(false); runAll(app)
        }
    }

    private fun runAll(ctx: Context) {
        cleanWork(ctx)
        if (!Store.bound) {
            known = list(ctx).any { !it.optBoolean("dead") }   // 没绑定：只记下有没有待传的
            return
        }
        val seen = HashSet<String>()
        while (true) {
            // The queue is listed again on every pass so items added during the run are picked up.
            // seen keeps any item from being sent twice in one run, and the loop ends when a pass
            // finds no unseen live record.
            val batch = list(ctx).filter { !it.optBoolean("dead") && seen.add(it.optString("id")) }
            if (batch.isEmpty()) break
            for (next in batch) {
                try {
                    sendOne(ctx, next)
                } catch (e: Api.ApiError) {
                    // This path neither counts a try nor schedules a kick; only a later kick after
                    // nextTryAt retries.
                    if (e.code == 401) {             // 未授权：一分钟后再试
                        nextTryAt = System.currentTimeMillis() + 60_000
                        known = true
                        return
                    }
                    // Example: 404 marks the item dead and moves on to the next one, while 429 or
                    // 503 stops the run and backs off.
                    if (e.code in 400..499 && e.code != 408 && e.code != 429) {
                        // 其余 4xx 标记为传不上去；5xx/408/429 退避重试
                        next.put("dead", true).put("error", e.message ?: "传不上去")
                        save(ctx, next)
                    } else {
                        retryLater(ctx, next, e.message); known = true; return
                    }
                } catch (e: IOException) {
                    retryLater(ctx, next, "网络不好"); known = true; return
                } catch (e: Exception) {
                    retryLater(ctx, next, e.message); known = true; return
                }
            }
        }
        // A run that gets this far clears the backoff.
        nextTryAt = 0; known = list(ctx).any { !it.optBoolean("dead") }   // 剩下的只有失败项时为 false
    }

    private fun sendOne(ctx: Context, it: JSONObject) {
        val id = it.getString("id")
        val pic = File(dir(ctx), "$id.jpg")

        // optLong yields 0 for a missing key, so a value ≤ 0 means this step has not run yet.
        if (it.optLong("upload_id") <= 0) {
            if (!pic.exists()) {
                it.put("dead", true).put("error", "照片找不到了，请重拍")
                save(ctx, it); return
            }
            // Saved right away so that a failure at a later step does not upload the photo again.
            it.put("upload_id", Api.uploadMistakePhoto(pic).getLong("id"))
            save(ctx, it)
        }
        if (it.optLong("job_id") <= 0) {
            val job = Api.mistakes("/jobs", JSONObject()
                .put("upload_id", it.getLong("upload_id"))
                .put("subject_id", it.opt("subject_id") ?: JSONObject.NULL))
            it.put("job_id", job.getLong("id"))
            save(ctx, it)
        }
        val jobId = it.getLong("job_id")
        try {
            Api.mistakes("/jobs/$jobId/submit", JSONObject()
                .put("boxes", it.optJSONArray("boxes") ?: JSONArray())
                .put("rotate", it.optInt("rotate")))
        } catch (e: Api.ApiError) {
            if (e.code != 400) throw e          // 其他错误交给 runAll 处理
            // 400 时查一下任务状态：已在排队或已处理过就当提交成功，查不到按失败抛出
            val status = try {
                Api.mistakes("/jobs/$jobId", null).optString("status")
            } catch (_: Throwable) { "" }
            if (status !in setOf("queued", "running", "done", "saved", "dropped")) throw e
        }
        // 后端已收下，删掉本地文件
        File(dir(ctx), "$id.json").delete()
        pic.delete()
    }

    private fun retryLater(ctx: Context, it: JSONObject, why: String?) {
        val tries = it.optInt("tries")
        it.put("tries", tries + 1).put("error", why ?: "网络不好")
        save(ctx, it)
        // The shift stops at 4, so the waits are 15s, 30s, 60s, 120s, and then 240s for every
        // later try.
        val wait = minOf(15_000L shl minOf(tries, 4), 300_000L)   // 15s 起,翻倍,封顶 5 分钟
        nextTryAt = System.currentTimeMillis() + wait
        // The extra 500 ms makes the kick land after nextTryAt, so kick's time check does not skip
        // it.
        io.schedule({ kick(ctx) }, wait + 500, TimeUnit.MILLISECONDS)   // 退避期过后再叫一次
    }

    /**
     * Files that fail to parse are skipped. Names ending in .json.tmp are not matched, and items
     * come back oldest first by created.
     */
    private fun list(ctx: Context): List<JSONObject> =
        (dir(ctx).listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() }
            .sortedBy { it.optLong("created") }

    private fun save(ctx: Context, it: JSONObject) {
        val f = File(dir(ctx), "${it.getString("id")}.json")
        // Writing to a temporary file first keeps list from reading a half-written record.
        val tmp = File(f.path + ".tmp"); tmp.writeText(it.toString()); tmp.renameTo(f)
    }

    /** 清掉 work 目录里超过一天的文件 */
    private fun cleanWork(ctx: Context) {
        // 86,400,000 ms is 24 hours.
        val cutoff = System.currentTimeMillis() - 86_400_000L
        workDir(ctx).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }
}

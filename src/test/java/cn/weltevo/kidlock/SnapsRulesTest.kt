package cn.weltevo.kidlock

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the snap upload queue answers the server's status codes, against a server on 127.0.0.1 set as Store.server. */
@RunWith(RobolectricTestRunner::class)
class SnapsRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var http: HttpServer
    private val seen = mutableListOf<String>()
    private var jobs = 0
    private val ok: (String) -> Pair<Int, String> = { k ->
        200 to if (k == "POST /uploads") """{"id":7}""" else if (k == "POST /jobs") """{"id":${++jobs}}""" else "{}"
    }
    @Volatile private var answer = ok

    @Before fun start() {
        Store.init(app)
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/device/mistakes") { x ->
                val k = x.requestMethod + " " + x.requestURI.path.removePrefix("/api/device/mistakes")
                val (code, body) = synchronized(seen) { seen += k; answer(k) }
                val b = body.toByteArray()
                x.sendResponseHeaders(code, b.size.toLong()); x.responseBody.use { it.write(b) }
            }
            start()
        }
        Store.server = "http://127.0.0.1:${http.address.port}"
        Snaps.dir(app).deleteRecursively()
        run()   // an empty run clears any wait left from an earlier test
    }

    /** Leaves the queue empty and without a wait, so later retries and tests find nothing to send. */
    @After fun stop() { Snaps.dir(app).deleteRecursively(); run(); Store.token = null; http.stop(0) }

    private fun field(name: String) = Snaps::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Snaps)
    /** Waits until the upload thread has done everything queued so far. */
    private fun drain() { (field("io") as ExecutorService).submit {}.get() }
    /** Seconds until the queue tries again on its own. */
    private fun waitSec() = Math.round(((field("nextTryAt") as Long) - System.currentTimeMillis()) / 1000.0)

    /** Queues n photos while unbound, so nothing is sent until run(). */
    private fun queue(n: Int) {
        Store.token = null
        repeat(n) {
            val photo = File(app.cacheDir, "p$it.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            Snaps.add(app, photo, 90, listOf(intArrayOf(0, 0, 500, 500)), 2)
            Thread.sleep(3)
        }
        drain()
        Store.token = "t"
        synchronized(seen) { seen.clear() }
    }

    private fun run() { Store.token = "t"; Snaps.kick(app, now = true); drain() }
    private fun states(): List<String> = Snaps.pending(app).let { p ->
        (0 until p.length()).map { p.getJSONObject(it).run { getString("state") + ":" + getString("error") } }
    }

    @Test fun unauthorizedEndsTheRunForAMinuteWithoutCountingATry() {
        queue(2)
        answer = { 401 to """{"error":"没绑定"}""" }
        run()
        assertEquals(listOf("POST /uploads"), seen)
        assertEquals(listOf("sending:", "sending:"), states())
        assertEquals(60L, waitSec())
        Snaps.kick(app); drain()            // a plain kick inside the minute sends nothing
        assertEquals(1, seen.size)
    }

    @Test fun otherClientErrorsMarkTheItemDeadAndTheRunGoesOn() {
        queue(2)
        var first = true
        answer = { k -> if (k == "POST /uploads" && first) { first = false; 413 to """{"error":"照片太大"}""" } else ok(k) }
        run()
        assertEquals(listOf("error:照片太大"), states())
        assertEquals(listOf("POST /uploads", "POST /uploads", "POST /jobs", "POST /jobs/1/submit"), seen)
    }

    @Test fun serverErrorsTimeoutsAndTooManyRequestsBackOffDoublingTheWait() {
        for (code in listOf(408, 429, 500)) {
            Snaps.dir(app).deleteRecursively()
            queue(2)
            answer = { code to """{"error":"忙"}""" }
            run()
            assertEquals("$code", listOf("waiting:忙", "sending:"), states())
            assertEquals("$code", listOf("POST /uploads"), seen)
        }
        val waits = mutableListOf(waitSec())
        repeat(5) { run(); waits += waitSec() }
        assertEquals(listOf(15L, 30L, 60L, 120L, 240L, 240L), waits)
        Snaps.kick(app); drain()            // a plain kick inside the wait sends nothing
        assertEquals(6, seen.size)
    }

    @Test fun badRequestOnSubmitCountsAsSentOnlyWhenTheJobIsKnown() {
        queue(3)
        answer = { k ->
            when (k) {
                "POST /jobs/1/submit", "POST /jobs/2/submit" -> 400 to """{"error":"交过了"}"""
                "POST /jobs/3/submit" -> 409 to """{"error":"不行"}"""
                "GET /jobs/2" -> 200 to """{"status":"failed"}"""
                "GET /jobs/1", "GET /jobs/3" -> 200 to """{"status":"queued"}"""
                else -> ok(k)
            }
        }
        run()
        // The first job is queued on the server, so its photo is gone; the second's status is no
        // success; a 409 is not looked up at all.
        assertEquals(listOf("error:交过了", "error:不行"), states())
        assertTrue(seen.toString(), "GET /jobs/1" in seen && "GET /jobs/2" in seen && "GET /jobs/3" !in seen)
    }
}

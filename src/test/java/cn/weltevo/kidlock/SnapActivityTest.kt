/*
 * Drives the photo snap flow under Robolectric. MainActivity's MistakesBridge asks for a snap of
 * subject "3", and SnapActivity is built from the intent it starts and then fires an image-capture
 * request. shoot plays the camera by writing a JPEG into the file behind the request's output Uri
 * and answering the request, after which BoxEditorView loads the bitmap. The tests then drag
 * boxes, press buttons found by their text, and check Snaps' pending queue and the files in
 * Snaps.dir and Snaps.workDir. The @Before step must run before any activity is built, so the Uri
 * resolves against this test's files dir.
 */
package cn.weltevo.kidlock

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import java.io.File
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SnapActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun camera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // FileProvider caches its roots statically; each Robolectric test has another files dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** The mistakes page asks for a snap of subject "3"; SnapActivity then asks the camera for a photo. */
    private fun openFromBridge(): Pair<ActivityController<SnapActivity>, android.content.Intent> {
        // setup() takes MainActivity through create, start and resume, so its bridge runs on a
        // live activity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.MistakesBridge().snap("3")
        // Idling the main looper lets any work the bridge posted run, so the start of SnapActivity
        // is recorded by the shadow.
        shadowOf(Looper.getMainLooper()).idle()
        // Pulls started intents off the shadow's queue, discarding others, until one targets
        // SnapActivity; a null ends the sequence and first() then throws, failing the test.
        val open = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == SnapActivity::class.java.name }
        // SnapActivity is built with the bridge's own intent, so it sees whatever extras the
        // bridge put there.
        val c = Robolectric.buildActivity(SnapActivity::class.java, open).setup()
        // Same pattern for startActivityForResult: the ?. turns an empty queue into null, which
        // ends the sequence.
        val req = generateSequence { shadowOf(c.get()).nextStartedActivityForResult?.intent }
            .first { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // The request is returned with the controller so the caller can answer that exact request.
        return c to req
    }

    /** The test camera writes a 400×300 JPEG into the file behind the Uri it was given and answers OK. */
    private fun shoot(c: ActivityController<SnapActivity>, req: android.content.Intent): BoxEditorView {
        // The capture request must carry EXTRA_OUTPUT; the !! fails the test if it does not.
        val uri = req.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("${app.packageName}.files", uri.authority)
        // The file is found by the Uri's last path segment directly inside Snaps.workDir.
        File(Snaps.workDir(app), uri.lastPathSegment!!).outputStream().use {
            // A blank 400×300 bitmap at JPEG quality 90; only its size and a non-empty file matter
            // here.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result carries null data, so the photo can only come from the file written above.
        shadowOf(c.get()).receiveResult(req, Activity.RESULT_OK, null)
        val ed = find(c.get().window.decorView, BoxEditorView::class.java)!!
        // Polls up to 100 times at 20 ms, about 2 s, idling the looper each time so a result
        // posted back to the main thread lands.
        repeat(100) { if (ed.bitmap == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(ed.bitmap != null)
        return ed
    }

    /**
     * Depth-first in child order: returns the first matching view, the root included, or null if
     * none matches.
     */
    private fun <T : View> find(v: View, cls: Class<T>): T? {
        if (cls.isInstance(v)) return cls.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cls)?.let { return it }
        return null
    }

    private fun button(a: Activity, label: String): View {
        val found = ArrayList<View>()
        // Collects views whose text matches label; first() throws if no button carries it.
        a.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        return found.first()
    }

    /**
     * t starts at uptime when the test object is made; each drag adds 1000 ms, so gestures never
     * share a down time.
     */
    private var t = SystemClock.uptimeMillis()
    private fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        t += 1000
        // Every event of one drag uses t as both down time and event time, with meta state 0.
        fun ev(a: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0))
        ev(MotionEvent.ACTION_DOWN, x0, y0)
        // Four moves at quarter steps: from x0 = 100 to x1 = 180 they land at 120, 140, 160 and
        // 180.
        for (i in 1..4) ev(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4)
        ev(MotionEvent.ACTION_UP, x1, y1)
    }

    @Test fun photoFramedRotatedAndSentIsQueuedWithItsBoxesAndSubject() {
        val (c, req) = openFromBridge()
        val ed = shoot(c, req)
        // One press here is what the later check of rotate = 90 expects.
        button(c.get(), "↻ 旋转").performClick()
        // Offsets are in dp times density, so the boxes keep their on-screen size at any screen
        // density.
        val d = app.resources.displayMetrics.density
        val cx = ed.width / 2f; val cy = ed.height / 2f
        // An 80×60 dp box up and left of the centre; the next drag mirrors it down and right, so
        // the two do not meet.
        drag(ed, cx - 100 * d, cy - 80 * d, cx - 20 * d, cy - 20 * d)
        drag(ed, cx + 20 * d, cy + 20 * d, cx + 100 * d, cy + 80 * d)
        assertEquals(2, ed.boxes.size)
        button(c.get(), "发送").performClick()
        assertTrue(c.get().isFinishing)

        val pending = Snaps.pending(app)
        assertEquals(1, pending.length())
        assertEquals(2, pending.getJSONObject(0).getInt("box_count"))
        val id = pending.getJSONObject(0).getString("id")
        // Each queued item also has its own JSON file in Snaps.dir, named by the id the pending
        // list gives.
        val item = JSONObject(File(Snaps.dir(app), "$id.json").readText())
        // The bridge passed the subject as the string "3"; the item stores it as the int 3.
        assertEquals(3, item.getInt("subject_id"))
        assertEquals(90, item.getInt("rotate"))
        val b = item.getJSONArray("boxes").getJSONArray(0)
        // Checks the first box's value at index 0 is below that at 2, the one at 1 below the one
        // at 3, and the one at 3 below 500.
        assertTrue(b.getInt(0) < b.getInt(2) && b.getInt(1) < b.getInt(3) && b.getInt(3) < 500)
        assertTrue(File(Snaps.dir(app), "$id.jpg").length() > 0)
        c.destroy()
        // The queued photo must outlive the activity's destroy.
        assertTrue(File(Snaps.dir(app), "$id.jpg").exists())
    }

    @Test fun cancelledCameraOrCancelledFramingQueuesNothing() {
        val (c1, req1) = openFromBridge()
        // A cancelled camera ends the activity without any framing step.
        shadowOf(c1.get()).receiveResult(req1, Activity.RESULT_CANCELED, null)
        assertTrue(c1.get().isFinishing)
        c1.destroy()

        val (c2, req2) = openFromBridge()
        val ed = shoot(c2, req2)
        val d = app.resources.displayMetrics.density
        // A 120×80 dp box is drawn first, so cancel must drop the framing even when boxes exist.
        drag(ed, ed.width / 2f - 60 * d, ed.height / 2f - 40 * d, ed.width / 2f + 60 * d, ed.height / 2f + 40 * d)
        button(c2.get(), "取消").performClick()
        c2.pause().stop().destroy()

        assertEquals(0, Snaps.pending(app).length())
        // The work dir must exist and be empty: cancelling leaves neither the camera file nor any
        // working copy behind.
        assertEquals(emptyList<String>(), Snaps.workDir(app).list()!!.toList())
    }
}

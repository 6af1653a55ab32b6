package cn.weltevo.kidlock

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: does the host's part under Robolectric. Robolectric creates KidLockApp from the
 * manifest; this starts the launcher activity the manifest names, hands it a kidlock://bind link
 * whose server= points the app's own server setting at the stand-in server on this machine, starts
 * the parent zone the app forwards the link to, comes back to the home screen and saves it as
 * target/start.png. Not a test: surefire runs it only when named (README.md).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
class StartApp {
    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } while (!until() && System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = System.getProperty("kidlock.server", "http://127.0.0.1:8787")
        val code = System.getProperty("kidlock.code", "123456")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val home = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        home.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("kidlock://bind?code=$code&server=$server")))
        val forwarded = shadowOf(home.get()).nextStartedActivity
        val parent = Robolectric.buildActivity(Class.forName(forwarded.component!!.className) as Class<Activity>, forwarded).setup()
        settle { Store.bound && Store.lastSyncAt > 0 }
        parent.pause().stop().destroy()
        val synced = Store.lastSyncAt
        home.pause().resume()
        settle { Store.lastSyncAt > synced }
        val root = home.get().window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/start.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("home screen of ${Store.ownerName} (server ${Store.server}) saved to ${out.absolutePath}")
    }
}

package cloud.synonia.client

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ApiServer
import stubs.FsWidgetBridge

/**
 * The start, not a test: launches the app's launcher activity under Robolectric with native
 * graphics, beside the FSWidget bridge replacement on 127.0.0.1:58585 and the server API
 * replacement on 127.0.0.1 (its URL is printed), runs it for -Dstart.seconds (10 by default) and
 * writes the screen to target/start.png. Run: mvn test -Dtest=StartApp -Dstart.seconds=10
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val device = Device()

    @Suppress("UNCHECKED_CAST")
    @Test fun run() {
        FsWidgetBridge(48.3538, 11.7861, 250.0, 90.0, 35_000.0, 0.0).use {
            ApiServer().use { server ->
                println("FSWidget bridge replacement on 127.0.0.1:58585, server API replacement at ${server.url}")
                val launch = device.app.packageManager.getLaunchIntentForPackage(device.app.packageName)!!
                val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
                val end = System.currentTimeMillis() + System.getProperty("start.seconds", "10").toLong() * 1000
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                    device.idle()
                    Thread.sleep(50)
                }
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen written to target/start.png")
            }
        }
    }
}

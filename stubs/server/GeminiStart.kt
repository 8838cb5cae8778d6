// Start command (see README): runs the app in its host, Robolectric, against the stand-in servers,
// prints the texts on screen and, once the server's background image is drawn, writes
// target/gemini-start.png. Not part of the test run.
package stubs.server

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import net.talvinex.Gemini.MainActivity
import net.talvinex.Gemini.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GeminiStart {
    @Test
    fun start() {
        val server = ResultsServer().start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(android.R.id.list)
        val end = System.currentTimeMillis() + 20000
        val background = activity.findViewById<SimpleDraweeView>(R.id.gemini_background_image)
        while ((list.adapter.count == 0 || !background.hierarchy.hasImage()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        println("Requests to the stand-in server:")
        server.requests.forEach { println("  $it") }
        println("On screen:")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Fresco fades the image in from its first draw on, so the screen is drawn while the clock runs.
        repeat(10) { root.draw(Canvas(bitmap)); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/gemini-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/gemini-start.png")
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}

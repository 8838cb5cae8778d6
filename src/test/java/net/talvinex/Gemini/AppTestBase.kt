package net.talvinex.Gemini

import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ResultsServer
import java.time.Duration

/**
 * Starts the stand-in server for each test and waits, bounded, for replies to reach the main looper,
 * letting the looper's clock run so that frames are laid out.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: ResultsServer

    @Before
    fun startServer() {
        server = ResultsServer().start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}

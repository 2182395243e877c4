package fi.selbenix

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, failing the test after [timeoutMillis]. */
fun waitOnMainLooper(timeoutMillis: Long, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition() && System.currentTimeMillis() < deadline) {
        // the clock moves on too, so that what is posted with a delay (such as drawing frames) runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // idleFor only moves the looper's clock, so real time must pass too for work on other
        // threads, such as downloads.
        Thread.sleep(10)
    }
    // Checked once more after the loop, so a condition met right at the deadline still passes.
    assertTrue("timed out", condition())
}

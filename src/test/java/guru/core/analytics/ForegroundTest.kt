/*
 * Checks foreground-time reporting. A foreground spell of 45 s is stored at once as an event whose
 * duration is in milliseconds. A 10 s spell is not stored. A new FgHelper's ensureInitialized then
 * stores the 10 s once, even when called twice. The listener must see start, the foreground event,
 * and pause, in that order.
 */
package guru.core.analytics

import android.os.Looper
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.impl.FgHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ForegroundTest {

    private val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    private fun foreground(duration: Duration) {
        lifecycle.handleLifecycleEvent(Event.ON_START)
        lifecycle.handleLifecycleEvent(Event.ON_RESUME)
        Thread.sleep(300) // the timer's first tick
        // Advances the main looper's clock by the duration and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        lifecycle.handleLifecycleEvent(Event.ON_PAUSE)
        lifecycle.handleLifecycleEvent(Event.ON_STOP)
    }

    /**
     * Matches the stored params exactly; 45 s is stored as 45000.
     */
    private fun fgEvents(duration: Long) = storedEvents().count { it.contains(""""params":{"duration":$duration}""") }

    @Test
    fun foregroundTimeIsReportedPastFortySecondsAndTheRestAtTheNextStart() {
        val app = startSdk()
        assertEquals(emptyList<String>(), storedEvents()) // nothing saved, nothing reported
        val codes = mutableListOf<Int>()
        EventHandler.INSTANCE.addEventHandler { code, _ -> codes += code }

        foreground(Duration.ofSeconds(45))
        assertEquals(1, fgEvents(45_000))
        // Listeners see the start, the foreground event and the pause, in that order.
        assertEquals(
            listOf(AnalyticsCode.LIFECYCLE_START, AnalyticsCode.EVENT_FG, AnalyticsCode.LIFECYCLE_PAUSE).map { it.code },
            codes
        )

        // 10 s is below the threshold: kept at pause, reported once by the next process's start.
        foreground(Duration.ofSeconds(10))
        assertEquals(0, fgEvents(10_000))
        // A fresh FgHelper stands for the next process; the second call must not store the same
        // time again.
        FgHelper(app).apply { ensureInitialized(); ensureInitialized() }
        assertEquals(1, fgEvents(10_000))
    }
}

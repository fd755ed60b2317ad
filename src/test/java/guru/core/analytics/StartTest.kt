/*
 * Checks initialize. An event logged before start is stored with its age taken off its timestamp.
 * The periodic work is enqueued with the worker tag. A second call adds nothing, so first open is
 * reported once and the flag is saved as false.
 */
package guru.core.analytics

import androidx.work.WorkManager
import com.google.gson.JsonParser
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.impl.AnalyticsWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startStoresWaitingEventsEnqueuesUploadAndReportsFirstOpenOnce() {
        val codes = mutableListOf<Int>()
        EventHandler.INSTANCE.addEventHandler { code, _ -> codes += code }
        val loggedAt = System.currentTimeMillis()
        // Logged before initialize, so it waits until start.
        GuruAnalytics.INSTANCE.logEvent("early", mapOf("n" to 1))
        // Moves the system clock on 2500 ms, and that time passes before the event is stored.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))

        val app = startSdk()
        // A second initialize returns at once.
        GuruAnalytics.INSTANCE.initialize(app, "")

        val early = JsonParser.parseString(storedEvents().first()).asJsonObject
        assertEquals("early", early["event"].asString)
        // It happened 2500 ms of the clock before it was stored.
        assertTrue(early["timestamp"].asLong in loggedAt - 2500..System.currentTimeMillis() - 2500)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AnalyticsWorker.WORKER_ID).get()
        assertEquals(setOf(AnalyticsWorker.WORKER_TAG), work.single().tags.filter { it == AnalyticsWorker.WORKER_TAG }.toSet())
        // Exactly one first-open notice, despite the two initialize calls.
        assertEquals(1, codes.count { it == AnalyticsCode.EVENT_FIRST_OPEN.code })
        assertEquals(false, PreferencesManager.getInstance(app).isFirstOpen)
    }
}

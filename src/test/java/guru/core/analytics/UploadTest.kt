/*
 * Checks an upload run against a collector. Against a collector that fails, the stored events stay
 * and UPLOAD_FAIL is reported. After the URL changes to a working collector, the next run sends
 * one batch with device info and the high-priority event first. The table empties, UPLOAD_SUCCESS
 * follows, and the uploaded count is saved.
 */
package guru.core.analytics

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.impl.AnalyticsWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun storedEventsReachTheCollectorAndStayWhileItFails() {
        // A folder can take no batch: that collector answers with an error.
        val failing = collector(folder.root.path)
        // The upload URL points at the failing collector.
        val app = startSdk("http://127.0.0.1:${failing.address.port}/")
        val codes = mutableListOf<Int>()
        EventHandler.INSTANCE.addEventHandler { code, _ -> codes += code }
        GuruAnalytics.INSTANCE.logEvent("low")
        GuruAnalytics.INSTANCE.logEvent("high", options = AnalyticsOptions(priority = 5))
        // A snapshot of the table, to compare with after the failed run.
        val stored = storedEvents()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AnalyticsWorker.WORKER_ID).get().single().id

        // Runs the periodic work now.
        driver.setPeriodDelayMet(id)
        // The failed rows are back to idle and unchanged.
        assertEquals(stored, storedEvents())
        assertEquals(listOf(AnalyticsCode.UPLOAD_FAIL.code), codes)

        val file = folder.newFile()
        val server = collector(file.path)
        // EventEngine reads the URL on every post, so the next run uses the new collector without
        // a restart.
        PreferencesManager.getInstance(app).uploadEventBaseUrl = "http://127.0.0.1:${server.address.port}/"
        driver.setPeriodDelayMet(id)
        assertEquals(emptyList<String>(), storedEvents())
        // The collector received exactly one batch, as one line.
        val batch = file.readLines().single()
        // The priority-5 event comes before the priority-0 event in the batch.
        assertTrue(batch.contains(""""deviceInfo":{""") && batch.indexOf(""""high"""") < batch.indexOf(""""low""""))
        assertEquals(AnalyticsCode.UPLOAD_SUCCESS.code, codes.last())
        // The uploaded count equals the number of stored events, here two.
        assertEquals(stored.size, PreferencesManager.getInstance(app).eventCountUploaded)
        failing.stop(0)
        server.stop(0)
    }
}

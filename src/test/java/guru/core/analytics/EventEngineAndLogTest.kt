/*
 * Checks validateEvents and PersistentTree under Robolectric.
 */
package guru.core.analytics

import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventEntity
import guru.core.analytics.impl.EventEngine
import guru.core.analytics.log.PersistentTree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EventEngineAndLogTest {

    @Test
    fun validateDeletesExpiredEventsAndPutsHalfUploadedOnesBack() {
        val app = RuntimeEnvironment.getApplication()
        GuruAnalyticsDatabase.initialize(app)
        val dao = GuruAnalyticsDatabase.getInstance().eventDao()
        val now = System.currentTimeMillis()
        // Eight days old, which is past the seven-day limit.
        dao.addEvent(EventEntity(event = "{}", priority = 0, at = now - 8 * 24 * 3600_000L))
        dao.addEvent(EventEntity(event = "{}", priority = 0, at = now))
        // Both rows are now uploading.
        dao.loadAndMarkUploading(500) // as a run killed while uploading leaves them

        // The result is (1 deleted, 1 reset): the old row is removed before the reset, so only the
        // fresh one goes back to idle.
        assertEquals(1 to 1, EventEngine(app).validateEvents().blockingGet())
        // The reset row can be claimed again.
        assertEquals(1, dao.loadAndMarkUploading(500).size)
        // The deleted count reaches the preferences total.
        assertEquals(1, PreferencesManager.getInstance(app).eventCountDeleted)
    }

    @Test
    fun loggedLinesAreAppendedToTheLogFile() {
        val app = RuntimeEnvironment.getApplication()
        Timber.plant(PersistentTree(app))
        Timber.d("first line")
        Timber.d("second line")
        val lines = File(app.filesDir, PersistentTree.FILE_NAME).readLines()
        // endsWith is used because each line starts with the time, priority and tag.
        assertTrue(lines[0].endsWith("first line") && lines[1].endsWith("second line"))
    }
}

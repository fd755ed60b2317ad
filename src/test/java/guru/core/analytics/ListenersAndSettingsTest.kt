/*
 * Checks two things. EventHandler gives each listener a code and a JSON payload, and stops once
 * the listener is removed or cleared. PreferencesManager values are read back from
 * SharedPreferences by a new instance, and a value of the wrong type under a key reads as the
 * default.
 */
package guru.core.analytics

import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ListenersAndSettingsTest {

    @Test
    fun listenersGetCodeAndJsonPayloadUntilRemoved() {
        val received = mutableListOf<Pair<Int, String?>>()
        val listener: (Int, String?) -> Unit = { code, payload -> received += code to payload }
        EventHandler.INSTANCE.addEventHandler(listener)
        // The payload map reaches the listener as a JSON string.
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, mapOf("duration" to 5))
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, emptyMap<String, Any?>())
        // As asserted, EVENT_FG is code 1002 and UPLOAD_FAIL is 14, and an empty map arrives as a
        // null payload.
        assertEquals(listOf(1002 to """{"duration":5}""", 14 to null), received)

        EventHandler.INSTANCE.removeEventHandler(listener)
        // Removing the only listener leaves none.
        assertFalse(EventHandler.INSTANCE.hasListener())
        EventHandler.INSTANCE.addEventHandler(listener)
        EventHandler.INSTANCE.clearEventHandler()
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG)
        // clearEventHandler removed the listener, so the last notice reached nobody and the size
        // stays 2.
        assertEquals(2, received.size)
    }

    @Test
    fun settingsAreReadBackByANewInstance() {
        val app = RuntimeEnvironment.getApplication()
        PreferencesManager.getInstance(app).apply {
            // A fresh install reads isFirstOpen as true.
            assertEquals(true, isFirstOpen)
            isFirstOpen = false
            eventCountAll = 7
            uploadEventBaseUrl = "http://127.0.0.1:1/"
            // Written through the nullable property and read back through totalDurationFgEvent
            // below.
            totalDurationFgEventNullable = 1234L
        }
        // The private constructor, reached by reflection, gives a second instance that has to read
        // from SharedPreferences.
        val constructor = PreferencesManager::class.java.getDeclaredConstructor(android.content.Context::class.java)
        constructor.isAccessible = true
        constructor.newInstance(app).apply {
            assertEquals(false, isFirstOpen)
            assertEquals(7, eventCountAll)
            assertEquals("http://127.0.0.1:1/", uploadEventBaseUrl)
            assertEquals(1234L, totalDurationFgEvent)
            // commit writes at once; a string stored where a Long is expected reads back as 0.
            getSharedPreferencesDirectly().edit().putString(PreferencesManager.KEY_TOTAL_DURATION_FG_EVENT, "x").commit()
            assertEquals(0L, totalDurationFgEvent)
        }
    }
}

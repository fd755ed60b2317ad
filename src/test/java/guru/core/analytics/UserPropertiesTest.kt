/*
 * Checks that each event keeps the user properties set at logging time, so a later removal affects
 * only later events.
 */
package guru.core.analytics

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPropertiesTest {

    @Test
    fun eventsCarryThePropertiesSetWhenLogged() {
        startSdk()
        GuruAnalytics.INSTANCE.setUserProperty("plan", "gold")
        GuruAnalytics.INSTANCE.logEvent("with")
        GuruAnalytics.INSTANCE.removeUserProperties(setOf("plan"))
        GuruAnalytics.INSTANCE.logEvent("without")
        // Both events pass, since "without" contains "with"; the expected results follow logging
        // order.
        val events = storedEvents().filter { it.contains("with") }
        assertEquals(listOf(true, false), events.map { it.contains(""""properties":{"plan":"gold"}""") })
    }
}

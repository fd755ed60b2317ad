/*
 * Checks that an event logged after start is in the table as soon as logEvent returns, with its
 * name and its parameters as a JSON object.
 */
package guru.core.analytics

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogEventTest {

    @Test
    fun eventLoggedAfterStartIsStoredWithItsParameters() {
        startSdk()
        GuruAnalytics.INSTANCE.logEvent("level_end", mapOf("level" to 3, "result" to "win"))
        assertTrue(storedEvents().any {
            it.contains(""""event":"level_end"""") && it.contains(""""params":{"level":3,"result":"win"}""")
        })
    }
}

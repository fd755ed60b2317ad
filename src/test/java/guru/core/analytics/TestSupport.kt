/*
 * Helpers shared by the tests: start the SDK under Robolectric with a test WorkManager, read the
 * stored events, and start a collector that writes to a file.
 */
package guru.core.analytics

import android.app.Application
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part, then the SDK's start as an app calls it. */
fun startSdk(url: String = ""): Application {
    val app = RuntimeEnvironment.getApplication()
    // The test WorkManager has to be installed before initialize calls WorkManager.getInstance.
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    GuruAnalytics.INSTANCE.initialize(app, url)
    // Runs the tasks posted to the main looper, such as the lifecycle monitor's setup.
    shadowOf(Looper.getMainLooper()).idle()
    return app
}

/** The stored events' JSON, in insertion order. */
fun storedEvents(): List<String> =
    GuruAnalyticsDatabase.getInstance().readableDatabase.rawQuery("SELECT event FROM events ORDER BY id", null).use {
        // generateSequence stops at the first null, which comes when the cursor has no rows left.
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }

fun collector(file: String) = Collector.start(0, file)

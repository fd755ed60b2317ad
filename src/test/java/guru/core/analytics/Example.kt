/*
 * Drives the SDK the way an app does. A printing listener is added first, then the SDK starts with
 * the upload URL taken from the collector.url system property. The process comes to the
 * foreground, a user property is set, two events are logged, and the process pauses. Finally the
 * periodic upload is forced to run.
 */
package guru.core.analytics

import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.impl.AnalyticsWorker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example, out of the default test run: the README runs it against a started collector.
 * Robolectric and WorkManager's test driver play the host; the rest is the SDK as an app uses it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        EventHandler.INSTANCE.addEventHandler { code, payload -> println("listener: $code $payload") }
        val app = startSdk(System.getProperty("collector.url"))
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // ON_RESUME puts the process in the foreground for the lifecycle monitor.
        lifecycle.handleLifecycleEvent(Event.ON_RESUME)

        GuruAnalytics.INSTANCE.setUserProperty("plan", "gold")
        GuruAnalytics.INSTANCE.logEvent("level_start", mapOf("level" to 1))
        // Priority 5 puts the purchase ahead of level_start in the upload.
        GuruAnalytics.INSTANCE.logEvent("purchase", mapOf("item" to "sword"), AnalyticsOptions(priority = 5))
        lifecycle.handleLifecycleEvent(Event.ON_PAUSE)

        // WorkManager's periodic upload comes due.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AnalyticsWorker.WORKER_ID).get().single().id
        // setPeriodDelayMet runs the periodic work now; the listener prints the upload's result
        // code.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(id)
    }
}

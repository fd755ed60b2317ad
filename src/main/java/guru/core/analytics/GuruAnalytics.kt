/*
 * Starts the analytics SDK once per process and passes the app's event and user-property calls on
 * to EventDispatcher. The setup order matters. Logging and the database come first, then device
 * info and the upload URL, then the dispatcher. The lifecycle monitor is set up on the main
 * thread, and two kinds of upload work go to WorkManager: a periodic run every 15 minutes and a
 * one-time run whenever the network comes back. A first-open notice goes to the event listeners
 * once per install, kept by a saved flag.
 */
package guru.core.analytics

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import timber.log.Timber as L
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.impl.AnalyticsWorker
import guru.core.analytics.impl.AppLifecycleMonitor
import guru.core.analytics.impl.ConnectionStateMonitor
import guru.core.analytics.impl.EventDispatcher
import guru.core.analytics.log.PersistentTree
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class GuruAnalytics private constructor() {
    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so every thread gets the same single instance.
         */
        val INSTANCE: GuruAnalytics by lazy { GuruAnalytics() }
    }

    /**
     * Guards initialize, so a second call returns at once, even from another thread.
     */
    private val initialized = AtomicBoolean()

    /**
     * Starts the SDK once: events logged before are stored now, the monitors start and the upload
     * work is enqueued.
     */
    fun initialize(context: Context, uploadEventBaseUrl: String) {
        // Only the first caller gets past this line, so a URL passed to a later call is ignored;
        // the URL changes only through PreferencesManager.
        if (!initialized.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        L.plant(PersistentTree(appContext))
        // Must come before EventDispatcher.start and any EventEngine, because
        // GuruAnalyticsDatabase.getInstance throws until this has run.
        GuruAnalyticsDatabase.initialize(appContext)
        DeviceInfoStore.setDeviceInfo(appContext)
        val preferencesManager = PreferencesManager.getInstance(appContext)
        // Kept in preferences, where EventEngine reads it again for every post, so changing it
        // later redirects the next upload.
        preferencesManager.uploadEventBaseUrl = uploadEventBaseUrl
        EventDispatcher.start()
        // Posted to the main looper, so when called from the main thread it runs only after
        // initialize returns.
        Handler(Looper.getMainLooper()).post { AppLifecycleMonitor(appContext).initialize() }

        val workManager = WorkManager.getInstance(appContext)
        ConnectionStateMonitor.bindConnectionStateChanged(appContext)
        // The current state is skipped: only the network coming back starts an upload.
        ConnectionStateMonitor.connectStateFlowable.skip(1).filter { it }.subscribe {
            workManager.enqueue(
                OneTimeWorkRequest.Builder(AnalyticsWorker::class.java).addTag(AnalyticsWorker.WORKER_TAG).build()
            )
        }
        // KEEP leaves an already enqueued periodic work under this id as it is, so a restart does
        // not reset its schedule; 15 minutes is WorkManager's shortest period.
        workManager.enqueueUniquePeriodicWork(
            AnalyticsWorker.WORKER_ID, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(AnalyticsWorker::class.java, 15, TimeUnit.MINUTES)
                .addTag(AnalyticsWorker.WORKER_TAG).build()
        )

        // Both null (never written) and true count as a first open; the flag is written before
        // notifying, so the notice fires once.
        if (preferencesManager.isFirstOpen != false) {
            preferencesManager.isFirstOpen = false
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FIRST_OPEN)
        }
    }

    /**
     * Without options the event gets priority 0, the lowest default, so it is uploaded after any
     * event given a higher priority.
     */
    fun logEvent(eventName: String, parameters: Map<String, Any>? = null, options: AnalyticsOptions = AnalyticsOptions()) {
        EventDispatcher.deliverEvent(EventItem(eventName, parameters), options)
    }

    fun setUserProperty(name: String, value: String) {
        EventDispatcher.deliverProperty(name, value)
    }

    fun removeUserProperties(keys: Set<String>) {
        EventDispatcher.removeProperties(keys)
    }
}

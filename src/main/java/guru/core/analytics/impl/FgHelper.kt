/*
 * Measures how long the app stays in the foreground and reports it as an "fg" event once more than
 * 40 seconds have built up. start() loads the saved duration once, then runs a 5-second interval
 * whose ticks call refresh on one background thread. stop() cancels the interval and takes a last
 * reading. refresh is synchronized because ticks and stop run on different threads and both change
 * currentDuration and latestRecordAt. Each reading is saved, so the count carries over to the next
 * session.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock

import io.reactivex.disposables.Disposable
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import io.reactivex.Scheduler

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class FgHelper(context: Context) {
    companion object {
        // 阈值，前台持续时间超过阈值汇报一个事件
        private const val FG_REPORT_INTERVAL_MILLIS = 40 * 1_000L // 40 seconds

        // 通过RxJava timer定时记录时长的时间间隔
        private const val FG_RECORD_INTERVAL_SECOND = 5L // 5 seconds

        /**
         * A single thread shared by all instances, so ticks run one at a time and in order.
         */
        private val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    }

    private val initialized = AtomicBoolean(false)
    private val preferencesManager: PreferencesManager by lazy { PreferencesManager.getInstance(context) }
    private val preferenceEditor by lazy { preferencesManager.getSharedPreferencesDirectly().edit() }

    @Volatile
    private var currentDuration: Long = 0 // in millis
    private var disposable: Disposable? = null
    @Volatile
    private var latestRecordAt: Long = SystemClock.elapsedRealtime() // in millis

    private fun logFgEvent(duration: Long) {
        if (duration <= 0) return
        val params = LinkedHashMap<String, Any>()
        params["duration"] = duration
        GuruAnalytics.INSTANCE.logEvent("fg", parameters = params)

        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, mapOf("duration" to duration))
    }

    // Ticks on the scheduler thread and stop on the caller's thread both update the duration.
    @Synchronized
    private fun refresh(forceLog: Boolean = false): Long {
        // 找到前台持续时间
        val newNow = SystemClock.elapsedRealtime()
        // For example, if the last record was at 10000 ms and now is 15000 ms, then 5000 ms is
        // added.
        val increase = newNow - latestRecordAt
        currentDuration += increase
        latestRecordAt = newNow

        // 超过阈值汇报事件，重置时间
        if (forceLog || currentDuration > FG_REPORT_INTERVAL_MILLIS) {
            // A forced report with nothing restored is dropped by the zero check in logFgEvent.
            logFgEvent(currentDuration)
            // The whole amount is reported, including any time past the threshold, before the
            // count resets; for example, 42000 is logged and 0 is saved.
            currentDuration = 0
        }
        // 落盘。用commit而不是apply。
        preferenceEditor.putLong(PreferencesManager.KEY_TOTAL_DURATION_FG_EVENT, currentDuration).commit()
        return currentDuration
    }

    internal fun ensureInitialized() {
        if (initialized.compareAndSet(false, true)) {
            currentDuration = preferencesManager.totalDurationFgEvent
            // Forcing the report sends the duration saved by an earlier session right away.
            refresh(true)
        }
    }

    fun start() {
        ensureInitialized()

        // Moving the reference time here keeps the time between stop and start from being counted.
        latestRecordAt = SystemClock.elapsedRealtime()
        disposable?.dispose()
        // With an initial delay of 0, the first tick runs at once.
        disposable = Flowable.interval(0, FG_RECORD_INTERVAL_SECOND, TimeUnit.SECONDS)
            .observeOn(scheduler)
            .subscribe({ refresh() }, { error ->
                timber.log.Timber.tag("FgHelper").e(error)
            })

        GuruAnalyticsAudit.fgHelperInitialized = true
    }

    fun stop() {
        disposable?.dispose()
        // Adds the time since the last tick before the count pauses.
        refresh()
    }
}

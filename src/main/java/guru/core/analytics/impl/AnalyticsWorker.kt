/*
 * Runs as a WorkManager job that sets up logging, the database and device info before touching
 * events, then validates stored events and uploads them. Whatever happens, the job reports
 * success.
 */
package guru.core.analytics.impl

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import io.reactivex.Single
import timber.log.Timber as L
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.log.PersistentTree

/**
 * 事件上传任务
 *
 */
class AnalyticsWorker(
    val context: Context,
    workerParams: WorkerParameters
) : RxWorker(context.applicationContext,workerParams) {

    companion object {
        const val WORKER_ID = "GuruAnalytics"
        const val WORKER_TAG = "Analytics"
    }

    override fun createWork(): Single<Result> {
        L.plant(PersistentTree(context))
        GuruAnalyticsDatabase.initialize(context)
        DeviceInfoStore.setDeviceInfo(context)
        L.d("OnWork..")

        val eventEngine = EventEngine(context)
        return eventEngine.validateEvents().doOnSuccess {
            L.d("validateEvents deleted:${it.first} reset:${it.second}")
        }.toObservable().flatMap {
            eventEngine.uploadEvents(500)
        }.map {
            true
        }.toList().map {
            Result.success()
        }.onErrorReturn {
          Result.success()
        }
    }
}

package guru.core.analytics.impl

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import b0.d.y_2 as Single
import f0.a.a as L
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

    /**
     * The worker may run in a fresh process, so the log tree, database and device info are set up
     * before the engine is created.
     */
    override fun createWork(): Single<Result> {
        L.g(PersistentTree(context))
        GuruAnalyticsDatabase.initialize(context)
        DeviceInfoStore.setDeviceInfo(context)
        L.a("OnWork..")

        val eventEngine = EventEngine(context)
        return eventEngine.validateEvents().g {
            L.a("validateEvents deleted:${it.first} reset:${it.second}")
        }.r().m {
            eventEngine.uploadEvents(500)
        }.z {
            true
        }.Q().l {
            // Both outcomes report success, so WorkManager never retries this run.
            Result.success()
        }.n {
          Result.success()
        }
    }
}

/*
 * Runs the two steps of an upload run. validateEvents cleans the table. uploadEvents claims a
 * batch, posts it, and then deletes it or releases it. Both are lazy Rx sources, so their work
 * runs only on subscription, on the thread that subscribes. Calling validateEvents first returns
 * rows that a killed run left uploading, so uploadEvents can claim them. Both steps share the DAO
 * and the counters in preferences, and notify EventHandler listeners of each result.
 */
package guru.core.analytics.impl

import android.content.Context
import com.google.gson.JsonParser
import io.reactivex.Observable
import io.reactivex.Single
import timber.log.Timber as L
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventEntity
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.GsonUtil
import java.net.HttpURLConnection
import java.net.URL

/**
 * Keeps the stored events in line and uploads them to the back end at uploadEventBaseUrl.
 */
class EventEngine(context: Context) {
    companion object {
        /**
         * Seven days in milliseconds: 604_800_000.
         */
        private const val EXPIRED_MILLIS = 7 * 24 * 60 * 60 * 1000L
    }

    private val preferencesManager = PreferencesManager.getInstance(context)
    /**
     * getInstance throws when the database has not been initialized, so construct this class only
     * after GuruAnalytics.initialize or GuruAnalyticsDatabase.initialize.
     */
    private val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()

    /**
     * Deletes expired events and puts half-uploaded ones back in line: gives (deleted, reset).
     */
    fun validateEvents(): Single<Pair<Int, Int>> = Single.fromCallable {
        // For example, an event from eight days ago is older than now minus seven days, so it is
        // deleted.
        val deleted = eventDao.deleteExpiredEvents(System.currentTimeMillis() - EXPIRED_MILLIS)
        preferencesManager.eventCountDeleted = (preferencesManager.eventCountDeleted ?: 0) + deleted
        // The reset runs after the delete, so an expired row that was uploading is removed, not
        // put back.
        deleted to eventDao.resetUploadingEvents()
    }

    /**
     * Uploads up to max events, highest priority first. Uploaded rows are deleted; on a failure
     * they stay for the next run. Emits whether the upload succeeded.
     */
    fun uploadEvents(max: Int): Observable<Boolean> = Observable.fromCallable {
        val events = eventDao.loadAndMarkUploading(max)
        // An empty table counts as success and sends no request and no notification.
        if (events.isEmpty()) return@fromCallable true
        val ids = events.map { it.id }
        val success = try {
            post(events)
        } catch (e: Exception) {
            L.e(e, "uploadEvents")
            false
        }
        if (success) {
            eventDao.deleteEvents(ids)
            preferencesManager.eventCountUploaded = (preferencesManager.eventCountUploaded ?: 0) + ids.size
            // Listeners get the number of events uploaded, as {"count": n}.
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_SUCCESS, mapOf("count" to ids.size))
        } else {
            // Back to idle, so the next run claims them again in the same priority order.
            eventDao.setState(ids, EventEntity.STATE_IDLE)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, mapOf("count" to ids.size))
        }
        success
    }

    /**
     * The back end answers a stored batch with HTTP 200 and {"code":0}.
     */
    private fun post(events: List<EventEntity>): Boolean {
        // Each stored event is already JSON and is spliced in unchanged; two events give
        // {"deviceInfo":{...},"events":[{...},{...}]}.
        val body = "{\"deviceInfo\":${GsonUtil.gson.toJson(DeviceInfoStore.deviceInfo)}," +
            "\"events\":[${events.joinToString(",") { it.event }}]}"
        // The URL is read on every call, so a changed preference applies to the next upload.
        val connection = URL(preferencesManager.uploadEventBaseUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray encodes as UTF-8, matching the JSON body.
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Any status other than 200 is a failure, and the body is not read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            // A missing code gives null, which is not 0, so the batch fails; a body that is not a
            // JSON object throws, and uploadEvents catches it.
            return JsonParser.parseString(response).asJsonObject.get("code")?.asInt == 0
        } finally {
            // Disconnects on every path, including the early return.
            connection.disconnect()
        }
    }
}

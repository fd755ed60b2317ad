/*
 * Holds all SQL on the events table: insert, claim a batch for upload, delete or set state by id,
 * and expire by time. A row moves from idle to uploading through loadAndMarkUploading. The caller
 * then deletes it or sets it back to idle. resetUploadingEvents recovers rows left uploading. Each
 * insert also raises a running total kept in preferences.
 */
package guru.core.analytics.data.db

import android.content.ContentValues
import android.database.sqlite.SQLiteOpenHelper
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventEntity
import guru.core.analytics.data.model.EventEntity.Companion.STATE_IDLE
import guru.core.analytics.data.model.EventEntity.Companion.STATE_UPLOADING

class EventDao(private val helper: SQLiteOpenHelper, private val preferencesManager: PreferencesManager) {
    companion object {
        const val TABLE = "events"
    }

    fun addEvent(entity: EventEntity) {
        val values = ContentValues().apply {
            put("event", entity.event)
            put("priority", entity.priority)
            put("at", entity.at)
            put("state", entity.state)
        }
        // insertOrThrow throws on failure, so the counter below is raised only for rows really
        // stored.
        helper.writableDatabase.insertOrThrow(TABLE, null, values)
        // The read-add-write on the counter is synchronized so that two concurrent inserts cannot
        // lose a count; a null total starts from 0.
        synchronized(this) { preferencesManager.eventCountAll = (preferencesManager.eventCountAll ?: 0) + 1 }
    }

    /**
     * Takes up to limit idle events, highest priority first, and marks them as uploading.
     */
    fun loadAndMarkUploading(limit: Int): List<EventEntity> {
        val db = helper.writableDatabase
        // Selecting and marking in one transaction keeps two overlapping runs from claiming the
        // same rows.
        db.beginTransaction()
        try {
            val events = ArrayList<EventEntity>()
            // Higher priority first, then by id, which is insertion order; for example, rows of
            // priority 0 and 5 come out with the 5 first.
            db.rawQuery(
                "SELECT id, event, priority, at FROM $TABLE WHERE state = ? ORDER BY priority DESC, id LIMIT ?",
                arrayOf(STATE_IDLE.toString(), limit.toString())
            ).use {
                while (it.moveToNext()) {
                    // The state is set to uploading here to match what the row holds after
                    // setState below.
                    events += EventEntity(it.getLong(0), it.getString(1), it.getInt(2), it.getLong(3), STATE_UPLOADING)
                }
            }
            setState(events.map { it.id }, STATE_UPLOADING)
            db.setTransactionSuccessful()
            return events
        } finally {
            // Without setTransactionSuccessful, for example after an exception, ending the
            // transaction rolls back the marking, so no row stays claimed.
            db.endTransaction()
        }
    }

    /**
     * Gives one placeholder per id; for example, ids [3, 4] give "id IN (?, ?)", filled in by
     * idArgs in the same order.
     */
    private fun idIn(ids: List<Long>) = "id IN (${ids.joinToString { "?" }})"

    private fun idArgs(ids: List<Long>) = ids.map { it.toString() }.toTypedArray()

    fun deleteEvents(ids: List<Long>): Int = helper.writableDatabase.delete(TABLE, idIn(ids), idArgs(ids))

    fun setState(ids: List<Long>, state: Int): Int =
        helper.writableDatabase.update(TABLE, ContentValues().apply { put("state", state) }, idIn(ids), idArgs(ids))

    /**
     * Compares against at, wall-clock milliseconds, with a strict less-than, so a row exactly at
     * before is kept.
     */
    fun deleteExpiredEvents(before: Long): Int =
        helper.writableDatabase.delete(TABLE, "at < ?", arrayOf(before.toString()))

    /**
     * Puts events left uploading by a run that was killed back in line.
     */
    fun resetUploadingEvents(): Int =
        helper.writableDatabase.update(
            TABLE, ContentValues().apply { put("state", STATE_IDLE) }, "state = ?", arrayOf(STATE_UPLOADING.toString())
        )
}

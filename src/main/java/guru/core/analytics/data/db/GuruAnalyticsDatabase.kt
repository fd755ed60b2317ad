/*
 * Opens the SQLite database that holds the events table, and keeps one process-wide instance with
 * its single EventDao. GuruAnalyticsDatabase.initialize must run before getInstance, which
 * GuruAnalytics.initialize does.
 */
package guru.core.analytics.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import guru.core.analytics.data.local.PreferencesManager

class GuruAnalyticsDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, NAME, null, VERSION) {

    companion object {
        private const val NAME = "guru_analytics.db"
        private const val VERSION = 1

        /**
         * Volatile so that the unlocked null check in initialize sees an instance built on another
         * thread.
         */
        @Volatile
        private var instance: GuruAnalyticsDatabase? = null

        /**
         * Safe to call again: the first call opens the database, later ones keep it.
         */
        fun initialize(context: Context) {
            if (instance == null) synchronized(this) {
                if (instance == null) instance = GuruAnalyticsDatabase(context.applicationContext)
            }
        }

        /**
         * Throws IllegalStateException when called before initialize.
         */
        fun getInstance(): GuruAnalyticsDatabase =
            instance ?: throw IllegalStateException("GuruAnalyticsDatabase is not initialized")
    }

    /**
     * The DAO shares this helper, so all access goes through the one database connection.
     */
    private val eventDao = EventDao(this, PreferencesManager.getInstance(context))

    fun eventDao(): EventDao = eventDao

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT never reuses an id, so ordering by id is insertion order.
        db.execSQL(
            "CREATE TABLE ${EventDao.TABLE} (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "event TEXT NOT NULL, priority INTEGER NOT NULL, at INTEGER NOT NULL, state INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}

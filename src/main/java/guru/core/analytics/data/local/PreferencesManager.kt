package guru.core.analytics.data.local

import android.content.Context

class PreferencesManager private constructor(context: Context) : PreferenceHolder(context, NAME) {
    companion object {
        /**
         * preferences name
         * */
        private const val NAME = "guru_analytics"

        /***
         * count of event by status
         */
        private const val KEY_EVENT_COUNT_ALL = "event_count_all"
        private const val KEY_EVENT_COUNT_DELETED = "event_count_deleted"
        private const val KEY_EVENT_COUNT_UPLOADED = "event_count_uploaded"

        private const val KEY_IS_FIRST_OPEN = "is_first_open"

        /**
         * Total duration in foreground
         */
        const val KEY_TOTAL_DURATION_FG_EVENT = "total_duration_fg_event"

        /**
         * Key to store host address in json string
         * */
        private const val KEY_HOST_ADDRESS = "host_address"

        /***
         * Base url to upload events
         */
        private const val KEY_EVENT_BASE_URL = "update_event_base_url"

        @Volatile
        private var sharedInstance: PreferencesManager? = null

        /**
         * Double-checked locking on the volatile field. Only the application context is kept, so
         * this singleton never holds an Activity.
         */
        fun getInstance(context: Context): PreferencesManager {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: PreferencesManager(context.applicationContext).also {
                    sharedInstance = it
                }
            }
        }
    }

    /**
     * Reads true while the key has never been written.
     */
    var isFirstOpen by bind<Boolean?>(KEY_IS_FIRST_OPEN) { true }

    private fun getLongDirectly(key: String, defaultValue: Long = 0): Long {
        return getSharedPreferencesDirectly().getLong(key, defaultValue)
    }

    private fun setLongDirectly(key: String, value: Long) {
        // commit() writes synchronously and blocks the caller until the write finishes.
        getSharedPreferencesDirectly().edit().putLong(key, value).commit()
    }

    /**
     * Count of all events.
     */
    var eventCountAll by bind(KEY_EVENT_COUNT_ALL) { 0 }

    /**
     * Count of event have been deleted.
     */
    var eventCountDeleted by bind(KEY_EVENT_COUNT_DELETED) { 0 }


    /**
     * Count of event have been uploaded.
     */
    var eventCountUploaded by bind(KEY_EVENT_COUNT_UPLOADED) { 0 }

    /**
     * Base url to upload events
     */
    var uploadEventBaseUrl by bind(KEY_EVENT_BASE_URL) { "" }

    /**
     * Total duration in foreground
     */

    @get:JvmName("getTotalDurationFgEvent")
    @set:JvmName("setTotalDurationFgEvent")
    var totalDurationFgEventNullable by bind(KEY_TOTAL_DURATION_FG_EVENT) {
        // Uses the same key as totalDurationFgEvent, so both properties read and write one stored
        // value.
        0L
    }

    /**
     * Total duration in foreground
     */

    var totalDurationFgEvent: Long
        get() = try {
            // getLong throws ClassCastException if the key holds another type, and that case reads
            // as 0.
            getLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, 0)
        } catch (e: Throwable) {
            0
        }
        set(value) {
            setLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, value)
        }


    var hostAddressJson by bind(KEY_HOST_ADDRESS) { "" }
}

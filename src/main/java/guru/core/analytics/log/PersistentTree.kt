/*
 * Writes each Timber log call as one line, giving the time, numeric priority, tag and message.
 */
package guru.core.analytics.log

import android.content.Context
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A Timber tree appending each log line to a file in the app's files directory.
 */
class PersistentTree(context: Context) : Timber.Tree() {
    companion object {
        const val FILE_NAME = "guru_analytics.log"
    }

    private val file = File(context.filesDir, FILE_NAME)
    /**
     * SimpleDateFormat is not thread-safe; the synchronized log method guards both it and the
     * file.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // appendText opens and closes the file for each line; the priority is Android's numeric
        // level, such as 3 for debug.
        file.appendText("${format.format(Date())} $priority ${tag.orEmpty()} $message\n")
    }
}

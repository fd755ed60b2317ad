/*
 * Turns process-wide foreground and background changes into FgHelper start and stop calls, plus
 * LIFECYCLE_START and LIFECYCLE_PAUSE notifications. Nothing is reported until initialize attaches
 * the observer. ProcessLifecycleOwner sends ON_START when the first activity starts and ON_PAUSE
 * when the last one pauses, after a short delay, so these events describe the whole app rather
 * than single screens.
 */
package guru.core.analytics.impl

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import timber.log.Timber as L
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

internal class AppLifecycleMonitor(context: Context) {

    companion object {
        private const val TAG = "AppLifecycleMonitor"
    }

    /**
     * Built on first use, which is in initialize, so constructing the monitor alone creates no
     * FgHelper.
     */
    private val fgHelper:FgHelper by lazy{
        FgHelper(context)
    }

    fun initialize(){
        // Adding the observer replays events up to the current state, so if the app is already
        // visible ON_START arrives at once; addObserver must be called on the main thread.
        ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
        fgHelper.ensureInitialized()
    }

    private val eventObserver = LifecycleEventObserver { source, event ->
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
            }
            Lifecycle.Event.ON_START -> {
                L.d("AppLifecycleMonitor_ON_START")
                fgHelper.start()
                EventHandler.INSTANCE.notifyEventHandler( AnalyticsCode.LIFECYCLE_START )
            }
            Lifecycle.Event.ON_RESUME -> {
                L.d("AppLifecycleMonitor_ON_RESUME")

            }
            Lifecycle.Event.ON_PAUSE -> {
                L.d("AppLifecycleMonitor_ON_PAUSE")
                // Paired with start on ON_START; ON_STOP only logs.
                fgHelper.stop()
                EventHandler.INSTANCE.notifyEventHandler( AnalyticsCode.LIFECYCLE_PAUSE )
            }
            Lifecycle.Event.ON_STOP -> {
                L.d("AppLifecycleMonitor_ON_STOP")
            }
            Lifecycle.Event.ON_DESTROY -> {
            }
            else -> {
            }
        }
    }
}

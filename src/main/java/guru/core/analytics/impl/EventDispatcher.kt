/*
 * Stores analytics events in the database and holds any that arrive before start in a queue. Until
 * start is called, deliverEvent only queues the item. start flips the flag once and drains the
 * queue, deriving each stored event with the time it waited. Properties bypass the queue and go
 * straight to EventInfoStore.
 */
package guru.core.analytics.impl

import android.os.SystemClock
import timber.log.Timber as L
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

internal object EventDispatcher : EventDeliver {

    private val pendingEvents = ConcurrentLinkedQueue<PendingEvent>()

    /**
     * False until start; compareAndSet lets only the first start call drain the queue and set the
     * audit flag.
     */
    private val started = AtomicBoolean()

    private fun dispatchPendingEvent() {
        L.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
        if (!pendingEvents.isEmpty()) {
            // poll hands out each item at most once, so concurrent drains split the queue between
            // them; the loop ends when poll returns null.
            while (true) {
                val event = pendingEvents.poll() ?: break
                val eventItem = EventInfoStore.deriveEvent(
                    event.item, event.options.priority,
                    elapsed = SystemClock.elapsedRealtime() - event.at
                )
                GuruAnalyticsDatabase.getInstance().eventDao().addEvent(eventItem)
            }
        }
    }

    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        if (started.get()) {
            L.d("EventDispatcher deliverEvent!")
            // Any queued leftovers are written first, so they are inserted ahead of this new
            // event.
            dispatchPendingEvent()
            val dbItem = EventInfoStore.deriveEvent(item, options.priority)
            GuruAnalyticsDatabase.getInstance().eventDao().addEvent(dbItem)
        } else {
            L.d("EventDispatcher deliverEvent pending!")
            pendingEvents.offer(PendingEvent(item, options))
            // start may have drained the queue between the check and the offer.
            if (started.get()) dispatchPendingEvent()
        }
    }

    override fun deliverProperty(name: String, value: String) {
        EventInfoStore.setUserProperty(name, value)
    }

    override fun removeProperties(keys: Set<String>) {
        EventInfoStore.removeUserProperties(keys)
    }

    fun start() {
        if (started.compareAndSet(false, true)) {
            L.d("EventDispatcher started!")
            dispatchPendingEvent()
            GuruAnalyticsAudit.eventDispatcherStarted = true
        }
    }
}

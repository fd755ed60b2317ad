/*
 * Turns logged events into stored rows whose event column is JSON, and keeps the user properties
 * that each row carries. Setting and removing properties change a concurrent map, and deriveEvent
 * copies that map into each row as it is at that moment.
 */
package guru.core.analytics.data.store

import guru.core.analytics.data.model.EventEntity
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.ConcurrentHashMap

object EventInfoStore {

    /**
     * A ConcurrentHashMap lets properties change while deriveEvent serializes the map.
     */
    private val userProperties = ConcurrentHashMap<String, String>()

    /**
     * Builds the row to store. The event happened elapsed millis ago and carries the user
     * properties of this moment.
     */
    fun deriveEvent(item: EventItem, priority: Int, elapsed: Long = 0): EventEntity {
        // For example, elapsed 2500 at wall clock 10_000 gives at 7_500, so an event stored late
        // keeps the time it happened.
        val at = System.currentTimeMillis() - elapsed
        val event = mapOf(
            "event" to item.eventName,
            "params" to item.parameters.orEmpty(),
            "properties" to userProperties,
            "timestamp" to at
        )
        // The properties are serialized here, so changing them later does not alter this row.
        return EventEntity(event = GsonUtil.gson.toJson(event), priority = priority, at = at)
    }

    fun setUserProperty(name: String, value: String) {
        userProperties[name] = value
    }

    fun removeUserProperties(keys: Set<String>) {
        userProperties.keys.removeAll(keys)
    }
}

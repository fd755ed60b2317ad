/*
 * One event as the app logs it, before it becomes a stored row.
 */
package guru.core.analytics.data.model

data class EventItem(val eventName: String, val parameters: Map<String, Any>? = null)

/*
 * One row of the events table; id 0 means not yet stored, since addEvent leaves the id for SQLite
 * to assign.
 */
package guru.core.analytics.data.model

/**
 * A stored event: its JSON as uploaded, its priority, when it happened and its upload state.
 */
data class EventEntity(
    val id: Long = 0,
    val event: String,
    val priority: Int,
    val at: Long,
    val state: Int = STATE_IDLE
) {
    companion object {
        const val STATE_IDLE = 0
        const val STATE_UPLOADING = 1
    }
}

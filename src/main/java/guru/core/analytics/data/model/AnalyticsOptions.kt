package guru.core.analytics.data.model

/**
 * Events of a higher priority are uploaded first.
 */
data class AnalyticsOptions(val priority: Int = 0)

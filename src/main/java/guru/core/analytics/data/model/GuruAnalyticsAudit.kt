/*
 * Holds two volatile flags, so a write on one thread is seen by all others.
 */
package guru.core.analytics.data.model

/**
 * Flags telling which parts of the SDK have started.
 */
object GuruAnalyticsAudit {
    @Volatile
    var fgHelperInitialized = false

    @Volatile
    var eventDispatcherStarted = false
}

/*
 * Holds a process-wide event writer that passes every event and every session or attribute call to
 * two groups of loggers. The first is a global list, installed once through configure. The second
 * is an optional list bound to a single activity by a UUID. Before configure runs, calls only log
 * a warning and reach the activity loggers alone. reset clears all state so that configure can be
 * called again.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import io.reactivex.Single
import org.json.JSONObject
import java.util.UUID

object LibraryAnalytics : EventWriter {
    const val EXTRA_GLOBAL_ATTRIBUTES = "global_attributes"

    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var screenIdCoordinator: ScreenIdCoordinator? = null

    private var eventLoggers: List<LibraryEventLogger>? = null
    /**
     * Only one activity's loggers are held at a time, and setting another activity replaces the
     * previous pair.
     */
    private var activityLoggers: Pair<UUID, List<LibraryEventLogger>>? = null

    /**
     * Each event gets a fresh random EventId in its attributes when those attributes are non-null.
     * This changes the event object that was passed in.
     */
    override fun write(event: Event) {
        event.attributes?.put(
            "EventId",
            UUID.randomUUID().toString(),
        )
        mapFunctionToLoggers { it.onEvent(event) }
    }

    /**
     * When the Single fails, a warning is logged and no event is written.
     */
    fun write(single: Single<Event>) {
        single
            .subscribeBy(
                { error -> Log.warn("Failed to create event: $error") },
                { event -> write(event) },
            )
    }

    private fun isEventLoggingConfigured(): Boolean = eventLoggers != null

    /**
     * @see LibraryEventLogger.startSession
     */
    fun startSession() {
        // The session id coordinator is updated before the loggers are told. Without configure
        // this only warns, but it still forwards to any activity loggers.
        analyticsSessionIdCoordinator?.onStartSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { it.startSession() }
    }

    /**
     * @see LibraryEventLogger.resumeSession
     */
    fun resumeSession() {
        analyticsSessionIdCoordinator?.onResumeSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers { it.resumeSession() }
    }

    /**
     * @see LibraryEventLogger.endSession
     */
    fun endSession() {
        mapFunctionToLoggers { it.endSession() }
    }

    fun setSignedIn(signedIn: Boolean) {
        mapFunctionToLoggers { it.setSignedIn(signedIn) }
    }

    /**
     * @see LibraryEventLogger.setGlobalAttributes
     */
    fun setExtraGlobalAttributes(extraGlobalAttributes: JSONObject?) {
        mapFunctionToLoggers { it.setGlobalAttributes(extraGlobalAttributes) }
    }

    fun addExternalAttributes(attributes: Map<String, Any>) {
        mapFunctionToLoggers { it.addExternalAttributes(attributes) }
    }

    fun removeExternalAttribute(externalAttribute: String) {
        mapFunctionToLoggers { it.removeExternalAttribute(externalAttribute) }
    }

    internal fun configure(
        loggers: List<LibraryEventLogger>,
        analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator,
        screenIdCoordinator: ScreenIdCoordinator,
    ) {
        // A second configure is ignored and logged as an error, so call reset first to replace the
        // loggers.
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.")
            return
        }
        this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
        this.screenIdCoordinator = screenIdCoordinator

        this.eventLoggers = loggers
    }

    fun setActivityLoggers(activityId: UUID, loggers: List<LibraryEventLogger>) {
        activityLoggers = Pair(activityId, loggers)
    }

    fun removeActivityLoggers(activityId: UUID) {
        // The loggers are cleared only when the id matches. An older activity that goes away after
        // a newer one has registered therefore leaves the newer one's loggers in place.
        if (activityLoggers?.first == activityId) {
            activityLoggers = null
        }
    }

    fun reset() {
        activityLoggers = null
        eventLoggers = null
        analyticsSessionIdCoordinator = null
        screenIdCoordinator = null
    }

    private fun mapFunctionToLoggers(function: (LibraryEventLogger) -> Unit) {
        // Global loggers are called first and activity loggers second. When the global list is
        // unset, a warning is logged but the activity loggers are still called.
        eventLoggers?.map(function) ?: Log.warn("No event loggers have been set!")
        activityLoggers?.second?.forEach(function)
    }
}

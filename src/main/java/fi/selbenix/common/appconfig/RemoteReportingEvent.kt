package fi.selbenix.common.appconfig

/**
 * Represents an event that is checked against remote reporting filter rules. It has three components, for example
 * ```
 * RemoteReportingEvent(service = "tracker", message = "download complete", context = mapOf("url" to "https://example.com/document1.pdf"))
 * ```
 *
 * @param service The string identifier identifying where this event is coming from. This can be used by filter rules
 * to distinguish between events coming from different services.
 * @param message The human-readable message describing the event. Message is used by filter rules.
 * @param context An arbitrary context for the event, typically any additional information that the filter rules might
 * need to look at.
 */
data class RemoteReportingEvent(
    val service: String,
    val message: String,
    val context: Any?,
)

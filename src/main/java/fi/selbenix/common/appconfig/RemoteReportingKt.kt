@file:JvmName("RemoteReportingKt")

package fi.selbenix.common.appconfig

/**
 * A helper function for checking directly from a collection of [RemoteReporting] configurations whether an event
 * should be reported.
 */
fun shouldAcceptRemoteReportingEvent(
    configs: Collection<RemoteReporting>,
    service: String,
    message: String,
    context: Any?
) =
    shouldAcceptRemoteReportingEvent(configs, RemoteReportingEvent(service = service, message = message, context = context))

/**
 * A helper function for checking directly from a collection of [RemoteReporting] configurations whether an event
 * should be reported.
 */
fun shouldAcceptRemoteReportingEvent(
    configs: Collection<RemoteReporting>,
    event: RemoteReportingEvent
): Boolean {
    for (config in configs) {
        config.action(event)?.let {
            return it is RemoteReporting.Action.Enable
        }
    }
    return true
}

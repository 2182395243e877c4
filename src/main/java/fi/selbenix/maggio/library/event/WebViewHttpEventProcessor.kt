/*
 * Converts a web view bridge call named richie.triggerAnalyticsEvent into an Event and writes it
 * to LibraryAnalytics. processEvent filters on the call name, then eventFromParameters parses the
 * JSON parameters string, which must hold a payload object with name and params keys. Any missing
 * key, malformed JSON or failed cast is logged and yields null, so nothing is written. When a
 * publisher id is given, article parameters are added to the event before it is written.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

/**
 * Turns analytics events triggered from web views into library analytics events.
 */
internal class WebViewHttpEventProcessor {
    /**
     * For example, {"payload":{"name":"open","params":{"a":1}}} gives an Event named open with
     * attribute a set to 1.
     */
    private fun eventFromParameters(parameters: String?): Event? =
        if (parameters == null) {
            null
        } else try {
            val table = ObjectMapper().readValue(parameters, HashMap::class.java)

            if (!table.containsKey("payload")) {
                Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
                null
            } else {
                // This cast is unchecked, so a payload that is not a map throws here and the catch
                // below returns null.
                val payload = table["payload"] as Map<Any?, Any?>

                if (!payload.containsKey("name") || !payload.containsKey("params")) {
                    Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
                    null
                } else {
                    val eventName = payload["name"] as String
                    val eventParams = payload["params"] as Map<Any?, Any?>
                    var event = Event.create(eventName)

                    for ((eventParamName, eventParamValue) in eventParams) {
                        // Keys that are not strings are skipped without logging.
                        if (eventParamName is String) {
                            // The result replaces event, so each attribute is applied to the event
                            // built so far.
                            event = event.withAttribute(eventParamName, eventParamValue)
                        }
                    }

                    event
                }
            }
        } catch (e: Exception) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            null
        }

    private fun shouldInterceptEvent(eventName: String?) =
        eventName == "richie.triggerAnalyticsEvent"

    fun processEvent(
        eventName: String?,
        parameters: String?,
        publisherId: String?,
        articleId: String?
    ) {
        if (eventName == null) {
            return
        }

        if (!shouldInterceptEvent(eventName)) {
            return
        }

        when (eventName) {
            "richie.triggerAnalyticsEvent" ->
                eventFromParameters(parameters)?.let { event ->
                    publisherId?.let {
                        // When publisherId is null, the event is written without article
                        // parameters.
                        LibraryAnalytics.write(libraryEventWithArticleParameters(event, it, articleId))
                    } ?: LibraryAnalytics.write(event)
                };

            else ->
                Log.info("Function not supported: $eventName")
        }
    }
}

/*
 * Turns generic analytics events into AnalyticsEvent objects and passes them to an
 * AnalyticsListener, acting as an EventWriter.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener

internal class EventSink(
    private val analyticsListener: AnalyticsListener
) : EventWriter {
    override fun write(event: Event) {
        // Events whose name matches no AnalyticsEventId id are dropped without notice.
        val eventId = AnalyticsEventId.entries.firstOrNull { it.id == event.name } ?: return
        val attributes: MutableMap<String, String> = mutableMapOf()
        // Keys and values are converted with toString, so a null value becomes the string "null".
        // A null attributes map leaves the parameters empty.
        event.attributes?.forEach { (key: Any, value: Any?) ->
            attributes.put(key = key.toString(), value = value.toString())
        }
        return analyticsListener.onAnalyticsEvent(
            AnalyticsEvent(
                name = eventId,
                parameters = attributes,
                activity = event.activity
            )
        )
    }
}

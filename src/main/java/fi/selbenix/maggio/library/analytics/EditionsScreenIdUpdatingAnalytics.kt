/*
 * Forwards editions analytics events to a LibraryEventLogger by copying each event's name and
 * parameters into an Event. For a page-navigation event, a fresh random UUID is first added as the
 * ScreenId external attribute, before the event itself is logged.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener
import java.util.UUID

internal class EditionsScreenIdUpdatingAnalytics(
    private val logger: LibraryEventLogger,
) : AnalyticsListener {

    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        if (event.name.id == "Did navigate to page") {
            // Regenerate screen ID when the edition view advances to new screen
            val id = UUID.randomUUID().toString()
            logger.addExternalAttributes(mutableMapOf<String, Any>("ScreenId" to id))
        }

        val eventToSave = Event.create(event.name.id)
        // Copies the parameters into a new map, so later changes to the listener's map do not
        // reach the saved event.
        eventToSave.attributes = event.parameters.toMutableMap()

        logger.onEvent(eventToSave)
    }
}

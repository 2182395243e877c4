/*
 * Tracks the analytics data strings of the current and previous screens and publishes the previous
 * one as an external attribute on LibraryAnalytics. Each navigation moves the current value into
 * previous. Non-blank previous data is parsed by Jackson into a map and added under
 * previous_analytics_data. Otherwise that attribute is removed.
 */
package fi.selbenix.maggio.library.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.maggio.library.event.LibraryAnalytics

class PreviousScreenAnalyticsDataTracker(private val analytics: LibraryAnalytics) {
    var currentSectionFrontAnalyticsData: String? = null
    private var currentAnalyticsData: String? = null
    private var previousAnalyticsData: String? = null

    fun userDidNavigateToScreenWithAnalyticsData(currentAnalyticsData: String?) {
        // Repeated navigation with the same non-null data returns early, so previous is not
        // overwritten by the current screen. A null current value never matches.
        if (this.currentAnalyticsData != null && this.currentAnalyticsData == currentAnalyticsData) {
            // Only update previous/current if previous analytics data is different from current
            return
        }
        previousAnalyticsData = this.currentAnalyticsData
        this.currentAnalyticsData = currentAnalyticsData
        if (previousAnalyticsData != null) {
            val previousAnalyticsDataToUse = if (previousAnalyticsData?.isBlank() == true) {
                null
            } else {
                previousAnalyticsData
            }
            if (previousAnalyticsDataToUse != null) {
                // Malformed or non-object JSON throws here. For example, {"a":1} becomes a map of
                // a to 1, which is added as a nested value.
                val previousAnalyticsDataJSON = ObjectMapper().readValue(
                    previousAnalyticsDataToUse,
                    HashMap::class.java
                )
                val addAttributes: Map<String, Any> = mapOf(PREVIOUS_ANALYTICS_DATA_KEY to previousAnalyticsDataJSON)
                analytics.addExternalAttributes(addAttributes)
                return
            }
        }
        // Reached on the first navigation or when previous data is blank, so stale previous data
        // is dropped from later events.
        analytics.removeExternalAttribute(PREVIOUS_ANALYTICS_DATA_KEY)
    }

    companion object {
        private const val PREVIOUS_ANALYTICS_DATA_KEY = "previous_analytics_data"
    }
}

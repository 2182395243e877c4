/*
 * Builds the analytics loggers for one activity from the external section of the HTTP analytics
 * configuration. Only a "blueconic" entry produces a logger, and only when the BlueConic analytics
 * dependency is available. Each logger is initialized with the activity and the extra global
 * attributes before it is returned. A failure to create one is logged and skipped, so callers get
 * a list that may be empty rather than an exception.
 */
package fi.selbenix.maggio.library.event

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Dependencies
import org.json.JSONObject

class ActivityLoggersCreator(
    val extraGlobalAttributes: JSONObject?,
    val httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
) {
    fun createExternalLoggers(activity: Activity, analyticsContextUpdater: AnalyticsContextUpdater): List<LibraryEventLogger> {
        // With no configuration or no external section the result is an empty list.
        return httpAnalyticsConfiguration?.external?.let { externals ->
            val externalLoggers = mutableListOf<LibraryEventLogger>()

            // Keys other than "blueconic" are ignored.
            for (key in externals.keys) {
                if (key == "blueconic") {
                    try {
                        if (Dependencies.INSTANCE.hasBlueConicAnalytics) {
                            // The consent provider is called here, so the logger receives the
                            // consent state at the moment it is created.
                            BlueConicAnalyticsEventLogger.create(
                                activity,
                                httpAnalyticsConfiguration,
                                analyticsContextUpdater,
                                privacyPolicyConsentProvider(),
                            ).apply {
                                // onCreate runs before setGlobalAttributes, the same order
                                // LibraryEventLoggerCreator uses.
                                onCreate(activity)
                                setGlobalAttributes(extraGlobalAttributes)
                            }.also(externalLoggers::add)
                        }
                    } catch (e: Exception) {
                        Log.error("Unable to create BlueConicAnalyticsEventLogger: " + e.localizedMessage)
                    }
                }
            }

            externalLoggers
        } ?: emptyList()
    }
}

/*
 * Adapts the static LibraryAnalytics API to the LibraryEventLogger interface as one shared object,
 * so session state and attributes live in LibraryAnalytics. Every override except onCreate passes
 * its argument straight to the matching LibraryAnalytics call. onCreate does nothing, so its
 * Context is ignored.
 */
package fi.selbenix.maggio.library.analytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.maggio.library.event.LibraryAnalytics
import org.json.JSONObject

internal object LibraryAnalyticsEventLogger : LibraryEventLogger {

    override fun onCreate(context: Context?) {}

    override fun onEvent(event: Event) {
        LibraryAnalytics.write(event)
    }

    override fun startSession() {
        LibraryAnalytics.startSession()
    }

    override fun resumeSession() {
        LibraryAnalytics.resumeSession()
    }

    override fun endSession() {
        LibraryAnalytics.endSession()
    }

    /**
     * A null JSONObject is passed through unchanged, and how it is handled is up to
     * setExtraGlobalAttributes.
     */
    override fun setGlobalAttributes(jsonObject: JSONObject?) {
        LibraryAnalytics.setExtraGlobalAttributes(jsonObject)
    }

    override fun addExternalAttributes(externalAttributes: Map<String, Any>) {
        LibraryAnalytics.addExternalAttributes(externalAttributes)
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        LibraryAnalytics.removeExternalAttribute(externalAttribute)
    }

    override fun setSignedIn(signedIn: Boolean) {
        LibraryAnalytics.setSignedIn(signedIn)
    }
}

// Compile-only stand-in for the maker's optional module that this repository does not hold: only the signatures
// that the app calls. It is left out of the classpath the app and its tests run with (see pom.xml), so that
// fi.selbenix.maggio.library.Dependencies finds the module absent, as in an app built without it.
// Types of the app that are not always in the build stand as Any here.

package fi.selbenix.blueconicanalytics

import android.app.Activity
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

abstract class BlueConicAnalyticsEventLogger : LibraryEventLogger {
    companion object {
        fun create(
            activity: Activity,
            configuration: Any,
            analyticsContextUpdater: AnalyticsContextUpdater,
            privacyPolicyConsent: PrivacyPolicyConsentInterface?,
        ): BlueConicAnalyticsEventLogger = throw UnsupportedOperationException()
    }
}

abstract class BlueConicProfile {
    abstract fun setProfileValue(key: String, value: String)

    companion object {
        fun create(activity: Activity): BlueConicProfile = throw UnsupportedOperationException()
    }
}

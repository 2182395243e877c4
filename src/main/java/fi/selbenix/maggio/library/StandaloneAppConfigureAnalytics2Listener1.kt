package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

public final class `StandaloneApp$configureAnalytics$2$listener$1` : PrivacyPolicyConsentListener {
    public override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
        // No accepted consent keys means the user has opted out.
        LibraryAnalytics.addExternalAttributes(mapOf(Pair("CCPAOptOut", acceptedKeys.isEmpty())));
    }
}

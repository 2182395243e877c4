/*
 * Defines a hook that lets a configured parameter write values into an event's template context,
 * given the current privacy consent.
 */
package fi.selbenix.common.analytics.http;

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;

import java.util.Map;

public interface BoundParameter {
    void injectIntoContext(Map<String, Object> context, PrivacyPolicyConsentInterface privacyPolicyConsentInterface);
}

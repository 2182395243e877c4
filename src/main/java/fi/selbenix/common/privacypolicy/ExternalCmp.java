/*
 * Combines consent queries and dialog presentation, adding a non-null identifier for the CMP.
 */
package fi.selbenix.common.privacypolicy;

import androidx.annotation.NonNull;

/**
 * For externally created CMPs
 */
public interface ExternalCmp extends PrivacyPolicyConsentInterface, PrivacyPolicyPresenterInterface {
    @NonNull
    String getId();
}

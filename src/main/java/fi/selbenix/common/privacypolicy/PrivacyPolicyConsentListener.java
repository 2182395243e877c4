/*
 * Main-thread callback for consent changes, delivering both nullable consent strings and the full
 * non-null accepted-key list.
 */
package fi.selbenix.common.privacypolicy;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PrivacyPolicyConsentListener {

    // Consents are null if unavailable
    @MainThread
    void onPrivacyPolicyChanged(@Nullable String iabString, @Nullable String usString, @NonNull List<String> newAcceptedKeys);
}

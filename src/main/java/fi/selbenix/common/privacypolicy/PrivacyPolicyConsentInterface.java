/*
 * Read side of consent state: nullable consent strings, a non-null list of accepted keys with a
 * per-key check, and listener registration for change notifications.
 */
package fi.selbenix.common.privacypolicy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PrivacyPolicyConsentInterface {
    @Nullable
    String getIabString();

    @Nullable
    String getUsString();

    @NonNull
    List<String> getAcceptedKeys();

    @Nullable
    String getAnalyticsPrivacyPolicyConsentString();

    boolean hasPrivacyConsentForKey(@NonNull String key);

    void addListener(@NonNull PrivacyPolicyConsentListener listener);
}

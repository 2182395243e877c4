/*
 * Main-thread entry points for showing the privacy policy and offering the consent dialog with a
 * soft-opt-out callback.
 */
package fi.selbenix.common.privacypolicy;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface PrivacyPolicyPresenterInterface {
    @MainThread
    void showPrivacyPolicy();

    @MainThread
    void opportuneTimeToDisplayConsentDialog(@NonNull Function0<Unit> onSoftOptout);
}

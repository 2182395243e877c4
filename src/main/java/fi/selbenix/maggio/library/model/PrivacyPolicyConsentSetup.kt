/*
 * Chooses which consent implementation to build from the configuration. The app's own privacy
 * policy settings take precedence, and an external consent management provider is used only when
 * they are absent. A null result means neither is configured or the chosen path produced nothing.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.privacypolicy.externalCmp
import fi.selbenix.maggio.library.ui.PrivacyPolicyPresenterFactory

internal fun createPrivacyPolicyConsent(
    privacyPolicyConfig: PrivacyPolicyConfiguration?,
    privacyPolicyCmpConfig: CmpConfig?,
    context: Context,
    sharedPreferences: SharedPreferences,
): PrivacyPolicyConsentInterface? {
    return when {
        privacyPolicyConfig != null -> {
            // With a policy config but no prompt, the result is null and the CMP config is not
            // consulted.
            privacyPolicyConfig.privacyPolicyPrompt?.let {
                PrivacyPolicyConsent(
                    sharedPreferences,
                    it.version,
                    privacyPolicyConfig.acceptedKeysByDefault ?: listOf(),
                    privacyPolicyConfig.skipConsentModalOnLaunch ?: false,
                )
            }
        }
        privacyPolicyCmpConfig != null -> {
            // A created external implementation is also registered as the privacy policy presenter
            // before being returned.
            externalCmp(
                privacyPolicyCmpConfig.provider,
                privacyPolicyCmpConfig.providerConfigJson,
                context,
                CmpPresentationHelperHolder,
            )?.also { PrivacyPolicyPresenterFactory.setPrivacyPolicyPresenter(it) }
        }
        else -> null
    }
}

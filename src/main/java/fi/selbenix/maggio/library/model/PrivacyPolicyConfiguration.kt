/*
 * Holds the privacy policy prompt, the keys accepted by default and whether to skip the launch
 * consent modal, all nullable.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyConfiguration(
    @SerializedName("privacy_policy_prompt")
    val privacyPolicyPrompt: PrivacyPolicyPrompt?,
    @SerializedName("accepted_keys_by_default")
    val acceptedKeysByDefault: List<String>?,
    @SerializedName("skip_consent_modal_on_launch")
    val skipConsentModalOnLaunch: Boolean?,
)

/*
 * Holds the title and change-button text of a privacy-policy-change consent prompt, parsed from
 * JSON.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyChangeConsentUIConfig(
    @SerializedName("title")
    val title: String,
    @SerializedName("change_button_title")
    val changeButtonTitle: String,
)

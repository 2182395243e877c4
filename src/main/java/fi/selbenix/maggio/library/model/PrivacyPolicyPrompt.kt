/*
 * Gson model of the privacy policy prompt, whose version number keys the stored consent; the title
 * texts stay private and are exposed only through consentUIConfig.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

public data class PrivacyPolicyPrompt(
    @SerializedName("title")
    private val title: String,

    @SerializedName("change_button_title")
    private val changeButtonTitle: String,

    @SerializedName("file_name")
    val fileName: String,

    @SerializedName("version")
    val version: Int,
) {
    /**
     * Builds a new config object on each access.
     */
    public val consentUIConfig: PrivacyPolicyChangeConsentUIConfig
        get() = PrivacyPolicyChangeConsentUIConfig(
            title = title,
            changeButtonTitle = changeButtonTitle,
        )
}

package fi.selbenix.maggio.library.model

import fi.selbenix.common.extensions.ifNotNullOrBlank
import org.json.JSONObject

/**
 * Configuration for the supported consent provider.
 *
 * @param provider The name of the privacy policy provider, taken from the first key of the config.
 * @param uiConfig Configuration for the `ChangeConsent` button.
 * @param providerConfigJson The raw JSON of the provider's entry in the CMP configuration.
 */
internal data class CmpConfig(
    val provider: String,
    val uiConfig: PrivacyPolicyChangeConsentUIConfig,
    val providerConfigJson: String,
) {
    companion object {
        fun fromConfig(configJson: String?): CmpConfig? {
            if (configJson == null) {
                return null
            }

            return try {
                // The first key names the consent provider
                val rootJson = JSONObject(configJson)
                val providerId = rootJson.keys().let {
                    if (it.hasNext()) { it.next() } else { return null }
                } ?: return null
                if (providerId.isBlank()) {
                    return null
                }

                // The provider's entry holds the UI titles besides its own settings.
                val providerConfigJson = rootJson.getJSONObject(providerId)
                val providerConfig = providerConfigJson.toString()
                val title = providerConfigJson.optString("title")?.ifNotNullOrBlank() ?: return null
                val changeButtonTitle = providerConfigJson.optString("change_button_title")?.ifNotNullOrBlank() ?: return null

                CmpConfig(
                    provider = providerId,
                    uiConfig = PrivacyPolicyChangeConsentUIConfig(
                        title = title,
                        changeButtonTitle = changeButtonTitle,
                    ),
                    providerConfigJson = providerConfig,
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}

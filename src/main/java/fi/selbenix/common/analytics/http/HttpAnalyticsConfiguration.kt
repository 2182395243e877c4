/*
 * Holds the HTTP analytics configuration, readable by both Gson and kotlinx.serialization because
 * each field carries matching JSON names for both. Consent data is stored as an array of entries,
 * each pairing a consent key with its attributes. The consentKeys and consentKeysMap getters
 * rebuild a list or map from that array on every access, so they always reflect the current array
 * and cache nothing.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration")
@Serializable
public class HttpAnalyticsConfiguration() {
    public var events: HashMap<String, Array<HttpAnalyticsEvent>>? = null

    @SerializedName("attributes_requiring_privacy_policy_consent_keys")
    @SerialName("attributes_requiring_privacy_policy_consent_keys")
    public var attributesRequiringPrivacyPolicyConsentKeys: Array<ConsentKeyAttributes>? = null

    @SerializedName("bound_parameters")
    @SerialName("bound_parameters")
    public var boundParameters: Array<@Serializable(with = BoundParameterSerializer::class) BoundParameter>? = null

    /**
     * Only Gson gets an explicit name here, and kotlinx.serialization falls back to the same
     * property name; its values need a contextual serializer.
     */
    @SerializedName("external")
    public var external: Map<String, Map<String, @Contextual Any>>? = null

    /**
     * Keys come out in array order, and the list is empty when the array is null.
     */
    public val consentKeys: List<String>
        get() {
            val consentKeyAttributes =
                this.attributesRequiringPrivacyPolicyConsentKeys ?: return listOf()
            val keys = ArrayList<String>(consentKeyAttributes.size)
            for (attributes in consentKeyAttributes) {
                keys.add(attributes.key)
            }
            return keys
        }

    // Consent key -> attributes that require that consent
    private val consentKeysMap: Map<String, List<String>>
        get() {
            val consentKeyAttributes =
                this.attributesRequiringPrivacyPolicyConsentKeys ?: return mapOf()
            val pairs = ArrayList<Pair<String, List<String>>>(consentKeyAttributes.size)
            for (attributes in consentKeyAttributes) {
                pairs.add(Pair(attributes.key, attributes.attributes))
            }
            // toMap keeps the last pair for a repeated key, so a duplicated consent key maps to
            // its last entry's attributes, while consentKeys lists that key twice.
            return pairs.toMap()
        }

    public fun attributesForConsentKey(key: String): List<String> {
        // An unknown key or a null consent array both give an empty list.
        return consentKeysMap.get(key) ?: return listOf()
    }
}

/*
 * Pairs a required privacy policy consent key with a list of attribute names, using the same JSON
 * names under both Gson and kotlinx.serialization.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ConsentKeyAttributes(
    @SerializedName("required_privacy_policy_consent_key")
    @SerialName("required_privacy_policy_consent_key")
    val key: String,

    @SerializedName("attributes")
    val attributes: List<String>
)

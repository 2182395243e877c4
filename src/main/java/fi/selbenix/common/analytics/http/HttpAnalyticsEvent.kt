package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One HTTP request that the analytics configuration sends for an event. [url], [headers] and the body are
 * Mustache templates rendered with the event's attributes. The body is either text ([body]), JSON ([bodyJson])
 * or form parameters ([bodyParameters]); [outputMode] tells which.
 */
@Serializable
public open class HttpAnalyticsEvent {
    @SerializedName("url")
    @SerialName("url")
    public open val url: String? = null

    @SerializedName("method")
    @SerialName("method")
    public open val method: String? = null

    @SerializedName("headers")
    @SerialName("headers")
    public open val headers: HashMap<String, String>? = null

    @SerializedName("body")
    @SerialName("body")
    public open val body: String? = null

    @SerializedName("body_json")
    @SerialName("body_json")
    public open val bodyJson: String? = null

    @SerializedName("body_parameters")
    @SerialName("body_parameters")
    public open val bodyParameters: HashMap<String, String>? = null

    @SerializedName("required_privacy_policy_consent_key")
    @SerialName("required_privacy_policy_consent_key")
    public open val requiredPrivacyPolicyConsentKey: String? = null

    @SerializedName("response_store_key")
    @SerialName("response_store_key")
    public open val responseStoreKey: String? = null

    public val outputMode: OutputMode
        get() = when {
            bodyJson != null -> OutputMode.JSON
            bodyParameters != null -> OutputMode.FORM
            else -> OutputMode.TEXT
        }

    public enum class OutputMode {
        TEXT,
        JSON,
        FORM,
    }
}

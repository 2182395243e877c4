package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An alert that the app config asks the app to show, with [buttons] that may open a URL.
 * [nagType] says how often it is shown; [maxVersion] is the last app version code that shows it.
 */
@Serializable
data class AlertDescription(
    @SerializedName("identifier")
    @SerialName("identifier")
    val identifier: String,
    @SerializedName("title")
    @SerialName("title")
    val title: String?,
    @SerializedName("max_version")
    @SerialName("max_version")
    val maxVersion: Int?,
    @SerializedName("nag_type")
    @SerialName("nag_type")
    val nagType: NagType,
    @SerializedName("modified")
    @SerialName("modified")
    @Serializable(with = DateSerializer::class)
    val modified: Date?,
    @SerializedName("buttons")
    @SerialName("buttons")
    val buttons: List<Button>,
) {
    @Serializable
    enum class NagType {
        @SerializedName("once")
        @SerialName("once")
        ONCE,
        @SerializedName("always")
        @SerialName("always")
        ALWAYS,
        @SerializedName("always_quit")
        @SerialName("always_quit")
        ALWAYS_QUIT,
    }

    @Serializable
    data class Button(
        @SerializedName("title")
        @SerialName("title")
        val title: String,
        @SerializedName("action_url")
        @SerialName("action_url")
        @Serializable(with = OptionalUrlSerializer::class)
        val actionUrl: URL?,
    )
}

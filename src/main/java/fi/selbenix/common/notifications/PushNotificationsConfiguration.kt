/*
 * Holds the push notification settings read from a JSON document, and maps each snake_case key for
 * both Gson and kotlinx.serialization so either library can decode the same data.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The topics field needs no SerialName because its property name already matches its key;
 * UrlSerializer parses the URL only under kotlinx.serialization, because Gson ignores that
 * annotation.
 */
@Serializable
data class PushNotificationsConfiguration(
    @SerializedName("push_app_id")
    @SerialName("push_app_id")
    val appId: String,
    @SerializedName("registration_url")
    @SerialName("registration_url")
    @Serializable(with = UrlSerializer::class)
    val registrationUrl: URL,
    @SerializedName("topics_description")
    @SerialName("topics_description")
    val topicsDescription: String,
    @SerializedName("topics_title")
    @SerialName("topics_title")
    val topicsTitle: String?,
    @SerializedName("topics")
    val topics: List<PushNotificationTopic>,
    @SerializedName("permission_request")
    @SerialName("permission_request")
    val permissionRequest: PushNotificationsPermissionRequest?
)

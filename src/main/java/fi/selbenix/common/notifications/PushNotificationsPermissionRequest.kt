/*
 * Holds the title and message for a push-notification permission request, with annotations for
 * both Gson and kotlinx.serialization.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class PushNotificationsPermissionRequest(
    @SerializedName("title")
    val title: String,
    @SerializedName("message")
    val message: String
)

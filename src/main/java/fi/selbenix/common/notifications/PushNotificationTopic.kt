package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A push notification topic of the app config. Topics without a [name] are not shown to the user;
 * [autoEnable] says whether the topic is on until the user changes it.
 */
@Serializable
data class PushNotificationTopic(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("auto_enable")
    @SerialName("auto_enable")
    val autoEnable: Boolean,
)

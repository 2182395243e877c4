package fi.selbenix.common.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The part of the app config that the Richie SDK (ads) reads.
 */
@Serializable
data class AdsConfig(
    @SerialName("richie_app_id")
    override val richieAppId: String?,
) : SdkConfig

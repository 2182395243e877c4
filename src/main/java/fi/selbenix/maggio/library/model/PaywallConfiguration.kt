/*
 * Holds the paywall settings parsed by Gson from one JSON object, mapping the display_config,
 * meter and iap_products keys onto typed nested configs.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.io.model.IapProducts
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

data class PaywallConfiguration(
    @SerializedName("display_config")
    val paywallDisplayConfiguration: PaywallDisplayConfiguration,
    @SerializedName("meter")
    val newsPaywallMeterConfig: NewsPaywallMeterConfig,
    @SerializedName("iap_products")
    val iapProducts: IapProducts?,
)

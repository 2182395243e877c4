/*
 * Wraps the no_news_access_paywall JSON object as the paywall's display settings, deserialized
 * with Gson.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PaywallDisplayConfiguration(
    @SerializedName("no_news_access_paywall")
    val noNewsAccessPaywallConfiguration: NoNewsAccessPaywallConfiguration,
)

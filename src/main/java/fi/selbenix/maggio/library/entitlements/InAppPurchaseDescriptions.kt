package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

/**
 * The user's purchases fetched from Google Play Billing: one-time products and subscriptions.
 */
data class InAppPurchaseDescriptions(
    @SerializedName("in_app_purchases")
    val inAppPurchases: List<InAppBillingPurchase>,
    @SerializedName("subscriptions")
    val subscriptions: List<InAppBillingPurchase>,
) {
    fun isEmpty(): Boolean = inAppPurchases.isEmpty() && subscriptions.isEmpty()

    fun contains(productId: String): Boolean =
        inAppPurchases.any { it.productId == productId } || subscriptions.any { it.productId == productId }

    /**
     * The JSON body that is posted to the entitlements endpoint, `null` if it could not be made.
     */
    fun jsonRepresentation(): String? =
        try {
            Gson().toJson(this)
        } catch (e: Exception) {
            Log.warn(e)
            null
        }
}

package fi.selbenix.maggio.library.billing

import com.google.gson.annotations.SerializedName

/**
 * A purchase as Google Play Billing describes it in `Purchase.getOriginalJson()`; sent to the entitlements
 * endpoint with the other purchases of the user.
 */
data class InAppBillingPurchase(
    @SerializedName("orderId")
    val orderId: String?,
    @SerializedName("packageName")
    val packageName: String?,
    @SerializedName("productId")
    val productId: String?,
    @SerializedName("purchaseTime")
    val purchaseTime: Long,
    @SerializedName("purchaseState")
    val purchaseState: Int,
    @SerializedName("purchaseToken")
    val purchaseToken: String,
)

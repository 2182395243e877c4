/*
 * Launches Google Play billing flows for a first purchase or for replacing an existing
 * subscription. Both methods build one product-details entry with an offer token, then report
 * whether the launch itself returned OK. The purchase outcome is not part of this result, because
 * the billing library delivers it later to its purchases listener.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import fi.selbenix.maggio.library.billing.InAppBillingProduct

object StartPurchase {
    @JvmStatic
    fun startPurchase(
        billingClient: BillingClient,
        activity: Activity,
        product: InAppBillingProduct
    ): Boolean {
        var billingFlowParams = BillingFlowParams.newBuilder()
        val productDetailParams = BillingFlowParams.ProductDetailsParams.newBuilder()
        productDetailParams.setProductDetails(product.productDetails)
        if (product.productDetails.oneTimePurchaseOfferDetails != null) {
            productDetailParams.setOfferToken(
                product.productDetails.oneTimePurchaseOfferDetails!!.zzb().orEmpty()
            )
        }
        // This is set after the one-time offer token, so the subscription token wins when both
        // exist.
        if (product.subscriptionOfferToken != null) {
            productDetailParams.setOfferToken(product.subscriptionOfferToken!!)
        }
        billingFlowParams.setProductDetailsParamsList(listOf(productDetailParams.build()))
        // True only for an OK launch response, and every other response code yields false.
        return BillingClient.BillingResponseCode.OK == billingClient.launchBillingFlow(
            activity,
            billingFlowParams.build()
        )
            .responseCode
    }

    @JvmStatic
    fun startSubscriptionUpdate(
        billingClient: BillingClient,
        activity: Activity,
        newProduct: InAppBillingProduct,
        oldPurchaseToken: String
    ): Boolean {
        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
        val productDetailParams = BillingFlowParams.ProductDetailsParams.newBuilder()
        productDetailParams.setProductDetails(newProduct.productDetails)
        // The offer token is chosen the same way as in startPurchase, with the subscription token
        // taking precedence.
        if (newProduct.productDetails.oneTimePurchaseOfferDetails != null) {
            productDetailParams.setOfferToken(
                newProduct.productDetails.oneTimePurchaseOfferDetails!!.zzb().orEmpty()
            )
        }
        if (newProduct.subscriptionOfferToken != null) {
            productDetailParams.setOfferToken(newProduct.subscriptionOfferToken!!)
        }
        billingFlowParamsBuilder.setProductDetailsParamsList(listOf(productDetailParams.build()))
        // The first flag is true for an empty old token, and TextUtils.isEmpty(null) is always
        // true, so the second flag is always true as well.
        val canSetLegacyOldSkuParams = android.text.TextUtils.isEmpty(oldPurchaseToken)
        val canSetNewOpenIdTokenParams = android.text.TextUtils.isEmpty(null)
        if (!canSetLegacyOldSkuParams && !canSetNewOpenIdTokenParams) {
            throw IllegalArgumentException(
                "Please provide Old SKU purchase information(token/id) or original external transaction id, not both."
            )
        }
        // Given that, this throws exactly when oldPurchaseToken is empty, for example "" leaves
        // both flags true.
        if (canSetLegacyOldSkuParams && canSetNewOpenIdTokenParams) {
            throw IllegalArgumentException(
                "Old SKU purchase information(token/id) or original external transaction id must be provided."
            )
        }
        // The old purchase token tells Play which subscription the new product replaces.
        val subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams
            .newBuilder()
            .setOldPurchaseToken(oldPurchaseToken)
            .build()
        billingFlowParamsBuilder.setSubscriptionUpdateParams(
            subscriptionUpdateParams
        )

        return BillingClient.BillingResponseCode.OK == billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build())
            .responseCode
    }
}

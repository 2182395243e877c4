/*
 * Turns a billing product-details response into app products, returning null when the response
 * code is not OK or when any product fails to convert.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.ProductDetails
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.billing.InAppBillingProduct

object ParseProductDetails {
    @JvmStatic
    fun parseProductResult(responseCode: Int, productDetailsList: List<ProductDetails>): List<InAppBillingProduct>? {
        if (responseCode != PurchasePreCheckResult.OK.value) {
            // We have an error
            return null
        }

        return productDetailsList.let {
            try {
                it.map { productDetails -> InAppBillingProduct(productDetails) }
            } catch (e: Exception) {
                Log.error(e)
                RichieErrorReporting.sendErrorReport(e)
                return null
            }
        }
    }
}

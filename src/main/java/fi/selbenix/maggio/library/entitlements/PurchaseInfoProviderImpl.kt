/*
 * Lists the app config's subscription products with a purchase state that is read fresh from the
 * gateway on each call.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.io.model.IapProducts

/**
 * The subscription products of the app config, each marked purchased when the user's purchases hold it.
 */
class PurchaseInfoProviderImpl(
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val iapProducts: IapProducts,
) : PurchaseInfoProvider {

    override fun getAllProducts(): Collection<SimpleIapProduct> {
        val purchased = purchasedProductsGateway.purchasedProducts
        // Products without an identifier are dropped. A product not among the known purchases, or
        // any product while purchases are null, gets UNKNOWN.
        return iapProducts.subscriptionProducts.orEmpty().mapNotNull { it.identifier }.map { identifier ->
            val state = if (purchased?.contains(identifier) == true) {
                SimpleIapProduct.State.PURCHASED
            } else {
                SimpleIapProduct.State.UNKNOWN
            }
            SimpleIapProduct(identifier, state)
        }
    }
}

/*
 * Outcome of the pre-purchase check: buy the product, or replace an owned subscription by token.
 */
package fi.selbenix.maggio.library.billing

sealed class PurchaseCheckResult {
    class Purchase(val product: InAppBillingProduct) : PurchaseCheckResult()

    class SubscriptionUpdate(val product: InAppBillingProduct, val purchaseToken: String) :
        PurchaseCheckResult()
}

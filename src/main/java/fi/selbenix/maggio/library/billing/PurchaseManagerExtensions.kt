/*
 * Starts a purchase only after checking which subscriptions the user already owns. The
 * callback-based purchase fetch is wrapped in a Single. Its result is mapped to a
 * PurchaseCheckResult using the paywall's subscription groups. That result then dispatches to
 * purchase or updateSubscription. Any error along the way is logged and reported, and nothing is
 * bought.
 */
package fi.selbenix.maggio.library.billing

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.Single

/**
 * Adapts the one-shot callback to a Single: success emits the descriptions, and failure becomes an
 * exception that reaches the caller's onError.
 */
private fun PurchaseManager.fetchAllPurchasesSingle(): Single<InAppPurchaseDescriptions> {
    return Single.create { emitter ->
        this.fetchAllPurchases(object : FetchAllPurchasesResult {
            override fun fetchedSuccessfully(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
                emitter.onSuccess(inAppPurchaseDescriptions)
            }

            override fun fetchFailed() {
                emitter.onError(Exception("Could not get purchases"))
            }


        })
    }
}

/**
 * Decides between buying and replacing before calling into the manager. Example: groups [A, B],
 * owned subscription A; buying B yields SubscriptionUpdate with A's token, buying A yields
 * Purchase.
 */
fun PurchaseManager.purchaseWithSubscriptionUpgradeCheck(product: InAppBillingProduct) {
    // Read once per call, before the fetch; the group config is looked up from it inside the map.
    val userProfile = Provider.static.userProfile

    this.fetchAllPurchasesSingle().map { allPurchased ->
        // An active subscription in the same group as the product is replaced instead of purchased again
        if (product.isSubscription) {
            val upgradableList =
                userProfile.appConfig?.paywallConfiguration?.iapProducts?.subscriptionGroups
            // Nothing owned, or no groups configured, means there is nothing to replace.
            if (allPurchased.subscriptions.isNotEmpty() && upgradableList != null) {
                // first throws when no group lists the product, so that case ends in onError and
                // no purchase starts.
                val upgrades = upgradableList.first { it.productIds.contains(product.identifier) }
                // Only the first owned subscription found in the product's group is used for the
                // token.
                val hasUpgradableSubscription = allPurchased.subscriptions.firstOrNull {
                    upgrades.productIds.contains(it.productId)
                }
                // Already owning this exact product leads to a plain purchase, not an update onto
                // itself.
                if (hasUpgradableSubscription?.productId == product.identifier) {
                    PurchaseCheckResult.Purchase(product)
                } else if (hasUpgradableSubscription != null) {
                    PurchaseCheckResult.SubscriptionUpdate(
                        product,
                        hasUpgradableSubscription.purchaseToken
                    )
                } else {
                    PurchaseCheckResult.Purchase(product)
                }
            } else {
                // Original flow, no upgradable subscription in use.
                PurchaseCheckResult.Purchase(product)
            }
        } else {
            PurchaseCheckResult.Purchase(product)
        }
    }.subscribeBy(
        onError = {
            Log.error(it)
            RichieErrorReporting.sendErrorReport(
                "Starting purchase failed", "Extra info", mapOf(
                    "Exception message" to it.message,
                    "Exception class name" to it.javaClass.name,
                    "Product id" to product.identifier
                )
            )
        },
        onSuccess = { checkResult ->
            when (checkResult) {
                is PurchaseCheckResult.Purchase -> {
                    this.purchase(checkResult.product)
                }
                is PurchaseCheckResult.SubscriptionUpdate -> {
                    this.updateSubscription(checkResult.product, checkResult.purchaseToken)
                }
            }
        }
    )
}

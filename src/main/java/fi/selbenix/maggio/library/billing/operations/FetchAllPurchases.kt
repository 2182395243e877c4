/*
 * Fetches in-app and subscription purchases, acknowledges any unacknowledged ones, and reports the
 * combined result to a callback on the UI executor. Each product type is queried through
 * fetchPurchases, which wraps the billing client's asynchronous query in a Single and parses each
 * purchase's JSON with Gson. When unacknowledged purchases appear, it acknowledges them and
 * queries once more. The two Singles are zipped, so if either fails the callback gets fetchFailed
 * instead of a partial result.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

fun fetchAllPurchases(
    billingClient: BillingClient,
    fetchAllPurchasesResult: FetchAllPurchasesResult,
) {
    // One Gson instance is shared by both queries and by any re-fetch they trigger.
    val gson = Gson()
    val inAppPurchases = fetchPurchases(billingClient, BillingClient.SkuType.INAPP, gson)
    val subscriptionPurchases = fetchPurchases(billingClient, BillingClient.SkuType.SUBS, gson)

    // fetch both types of purchases and convert them from a list of Purchases to the app model
    Single
        .zip(inAppPurchases, subscriptionPurchases) { in_a, subs ->
            InAppPurchaseDescriptions(
                in_a,
                subs,
            )
        }.observeOn(Schedulers.from(ExecutorPool.uiExecutor))
        .subscribeBy(
            onError = {
                fetchAllPurchasesResult.fetchFailed()
            },
            onSuccess = {
                fetchAllPurchasesResult.fetchedSuccessfully(it)
            },
        )
}

/**
 * acknowledgeFirst is true for the first query. The re-fetch passes false, so a second round of
 * unacknowledged purchases becomes an error instead of another acknowledgement.
 */
private fun fetchPurchases(
    billingClient: BillingClient,
    productType: String,
    gson: Gson,
    acknowledgeFirst: Boolean = true,
): Single<List<InAppBillingPurchase>> =
    Single.create { emitter ->
        billingClient.queryPurchasesAsync(productType) { billingResult, purchaseList ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                emitter.onErrorIfNotDisposed(
                    Exception("Could not get purchases for type: $productType"),
                )
                // Return here so that no purchase parsing happens after the error has been
                // emitted.
                return@queryPurchasesAsync
            }

            val inAppPurchases = mutableListOf<InAppBillingPurchase>()
            val unacknowledgedPurchases = mutableListOf<Purchase>()

            for (purchase in purchaseList) {
                val inAppPurchase =
                    gson.fromJson(
                        purchase.originalJson,
                        InAppBillingPurchase::class.java,
                    )

                // Unacknowledged purchases are held back from the result list; they appear only
                // after they have been acknowledged and the type has been queried again.
                if (!purchase.isAcknowledged) {
                    unacknowledgedPurchases.add(purchase)
                    continue
                }

                // purchases in state 2 are left out of the list of purchased items
                if (inAppPurchase.purchaseState != 2) {
                    inAppPurchases.add(inAppPurchase)
                }
            }

            // unacknowledged purchases are acknowledged and then fetched again
            if (unacknowledgedPurchases.isEmpty()) {
                emitter.onSuccessIfNotDisposed(inAppPurchases)
            } else if (!acknowledgeFirst) {
                // On the re-fetch, any purchase that is still unacknowledged fails the whole
                // Single, even if the other purchases parsed fine.
                emitter.onErrorIfNotDisposed(Exception("acknowledging purchases failed"))
            } else {
                // The outer Single completes with whatever the acknowledge-and-refetch chain
                // emits, so the caller gets the re-queried list, not the one built above.
                acknowledgePurchasesAndReFetch(
                    billingClient,
                    productType,
                    gson,
                    unacknowledgedPurchases,
                ).subscribeBy(
                    onError = { emitter.onErrorIfNotDisposed(it) },
                    onSuccess = { emitter.onSuccessIfNotDisposed(it) },
                )
            }
        }
    }

/**
 * Acknowledges all the given purchases first, then queries the same product type again; if any
 * acknowledgement fails, flatMap never runs and the error propagates.
 */
private fun acknowledgePurchasesAndReFetch(
    billingClient: BillingClient,
    productType: String,
    gson: Gson,
    purchases: List<Purchase>,
): Single<List<InAppBillingPurchase>> =
    acknowledgePurchases(billingClient, purchases)
        .flatMap {
            // `acknowledgeFirst` is `false` so it can't loop forever
            fetchPurchases(billingClient, productType, gson, false)
        }

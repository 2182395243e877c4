/*
 * Acknowledges purchases with the billing client by wrapping each asynchronous acknowledge
 * callback in a Single and zipping those Singles into a single Unit result.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import io.reactivex.Single

/**
 * Succeeds only once every acknowledgement succeeds; any failed acknowledgement fails the zipped
 * Single.
 */
fun acknowledgePurchases(
    billingClient: BillingClient,
    purchases: List<Purchase>,
): Single<Unit> =
    Single
        .zip(
            purchases.map { acknowledgePurchase(billingClient, it) },
        ) { }

fun acknowledgePurchase(
    billingClient: BillingClient,
    purchase: Purchase,
): Single<BillingResult> =
    Single.create { emitter ->
        val params =
            AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        // A non-OK response code becomes an error carrying that code, so the failure reaches the
        // caller through the Single.
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                emitter.onSuccessIfNotDisposed(result)
            } else {
                emitter.onErrorIfNotDisposed(Exception("response code: ${result.responseCode}"))
            }
        }
    }

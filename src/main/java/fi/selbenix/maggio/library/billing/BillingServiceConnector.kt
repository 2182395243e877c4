/*
 * Runs billing operations against one BillingClient. Operations that arrive while the client is
 * not ready are queued, and at most one connection is started at a time. When setup finishes, the
 * queue is drained on the UI executor: on OK each queued operation runs with the client, otherwise
 * each gets its failure callback. After dispose, queued and later operations fail at once. The
 * connection callbacks touch the queue and the connecting flag only through the UI executor.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate
import fi.selbenix.maggio.library.billing.operations.StartPurchase
import fi.selbenix.maggio.library.billing.operations.fetchAllPurchases
import io.reactivex.Single

/**
 * Holds the connection to Google Play Billing for [PurchaseManager]. Operations wait for the connection to be
 * set up; when billing is unavailable they fail (no products, no purchases, purchases can't start).
 */
class BillingServiceConnector(
    context: Context,
    purchasesUpdatedListener: PurchasesUpdatedListener,
) {
    /**
     * An operation paired with the callback that reports that it could not run.
     */
    private class PendingOperation(val run: (BillingClient) -> Unit, val fail: () -> Unit)

    /**
     * Null after dispose, which makes every later execute fail at once.
     */
    private var billingClient: BillingClient? = billingClientFactory(context, purchasesUpdatedListener)
    private val pendingOperations = ArrayList<PendingOperation>()
    private var isConnecting = false

    private fun execute(run: (BillingClient) -> Unit, fail: () -> Unit) {
        // No client means the connector was disposed.
        val client = billingClient ?: return fail()
        if (client.isReady) {
            run(client)
            return
        }
        // The operation is queued; a connection already under way picks it up when setup finishes.
        pendingOperations.add(PendingOperation(run, fail))
        connect(client)
    }

    private fun connect(client: BillingClient) {
        // Only one startConnection is in flight; later operations just join the queue.
        if (isConnecting) return
        isConnecting = true
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The listener may be called off the UI thread, so the result is handled on the UI
                // executor.
                ExecutorPool.uiExecutor.execute { onConnectionResult(client, billingResult) }
            }

            override fun onBillingServiceDisconnected() {
                // The next operation connects again.
                ExecutorPool.uiExecutor.execute { isConnecting = false }
            }
        })
    }

    private fun onConnectionResult(client: BillingClient, billingResult: BillingResult) {
        isConnecting = false
        // A result for a client that dispose has dropped is ignored; dispose already failed its
        // operations.
        if (billingClient !== client) return
        // The queue is copied and cleared first, so an operation that queues again goes into a
        // fresh list rather than the one being iterated.
        val operations = ArrayList(pendingOperations)
        pendingOperations.clear()
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            operations.forEach { it.run(client) }
        } else {
            Log.warn("Billing setup failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
            // On any other code, such as BILLING_UNAVAILABLE, every waiting operation fails. With
            // isConnecting cleared, the next call tries to connect again.
            operations.forEach { it.fail() }
        }
    }

    fun updateProductDetails(
        productType: String,
        productIdentifiers: ArrayList<String>,
        result: ProductDetailsUpdate.UpdateProductsResult,
    ) {
        // When billing can't be reached, the caller hears productUpdateFailed instead of waiting.
        execute(
            { ProductDetailsUpdate.updateProductDetails(it, productType, productIdentifiers, result) },
            { result.productUpdateFailed() },
        )
    }

    fun fetchAllPurchases(result: FetchAllPurchasesResult) {
        execute({ fetchAllPurchases(it, result) }, { result.fetchFailed() })
    }

    /**
     * Starts the purchase flow of the store; the [Single] tells whether it could be started.
     */
    fun startPurchase(activity: Activity, product: InAppBillingProduct): Single<Boolean> =
        Single.create { emitter ->
            execute(
                { emitter.onSuccessIfNotDisposed(StartPurchase.startPurchase(it, activity, product)) },
                { emitter.onSuccessIfNotDisposed(false) },
            )
        }

    /**
     * Same as startPurchase, but replaces the subscription that has the given old purchase token;
     * it emits false when billing can't be reached.
     */
    fun startSubscriptionUpdate(
        activity: Activity,
        product: InAppBillingProduct,
        oldPurchaseToken: String,
    ): Single<Boolean> =
        Single.create { emitter ->
            execute(
                { emitter.onSuccessIfNotDisposed(StartPurchase.startSubscriptionUpdate(it, activity, product, oldPurchaseToken)) },
                { emitter.onSuccessIfNotDisposed(false) },
            )
        }

    fun dispose() {
        // Anything still queued fails below, and operations after this fail immediately.
        billingClient?.endConnection()
        billingClient = null
        val operations = ArrayList(pendingOperations)
        pendingOperations.clear()
        operations.forEach { it.fail() }
    }

    companion object {
        /**
         * Makes the [BillingClient]; a test may put its own double of the library's client here.
         */
        @VisibleForTesting
        @JvmStatic
        var billingClientFactory: (Context, PurchasesUpdatedListener) -> BillingClient = { context, listener ->
            BillingClient.newBuilder(context)
                .setListener(listener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build()
        }
    }
}

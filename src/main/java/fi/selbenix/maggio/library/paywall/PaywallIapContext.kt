/*
 * Receives billing and restore events from PurchaseManager, tracks the single product currently
 * being bought, and turns each outcome into analytics events and listener calls. The one-time and
 * subscription product lists arrive separately, and productForIdentifier can only resolve
 * identifiers from lists that have arrived. Completed purchases and restores first save the
 * descriptions to the user profile gateway, when one is configured, and refresh entitlements, and
 * only then run their follow-up work. onStartPurchase must come before the cancel, fail and
 * success handlers, because they read productBeingPurchased and only log an error when it is null.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * restoreIsTriggeredByUser is asked at each restore stage, so restore analytics are written only
 * while it returns true; onRestoreSubscriptionCallback gets the descriptions and false on success,
 * or null and true on failure.
 */
class PaywallIapContext(
        private val restoreIsTriggeredByUser: () -> Boolean,
        private val onRestoreSubscriptionCallback: ((
            descriptions: InAppPurchaseDescriptions?,
            failed: Boolean,
        ) -> Unit)? = null
): PurchaseManager.Events {
    /**
     * Receives the product identifier when a purchase is canceled, fails, or fails to start.
     */
    interface PurchaseErrorListener {
        fun onPurchaseError(identifier: String)
    }

    /**
     * Null means the list has not arrived yet; an empty list still counts as arrived in
     * checkProductsUpdated.
     */
    private var singleProducts: List<InAppBillingProduct>? = null
    private var subscriptionProducts: List<InAppBillingProduct>? = null
    var onUpdateIapProductsCallback: (() -> Unit)? = null
    var purchaseErrorListener: PurchaseErrorListener? = null
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null

    /**
     * Holds the gateway's stored products from restore start until a completed restore replaces
     * them with the restored descriptions.
     */
    private var currentProducts: InAppPurchaseDescriptions? = null
    /**
     * Set by onStartPurchase and cleared by each outcome handler, so a second outcome event for
     * the same purchase only logs an error.
     */
    private var productBeingPurchased: InAppBillingProduct? = null

    /**
     * Chosen once, at construction; when null, purchased products are not written to the profile
     * before entitlements refresh.
     */
    private val userProfilePurchasedProductsGateway: UserProfilePurchasedProductsGateway? =
        if (UserProfilePurchasedProductsGateway.isConfigured) {
            UserProfilePurchasedProductsGateway
        } else {
            null
        }

    // region Analytics
    private fun createIapProductEvent(eventName: String, product: InAppBillingProduct): Event =
        Event.create(eventName)
            .withAttribute("PriceGross", product.priceForAnalytics)
            .withAttribute("PurchaseType", product.typeForAnalytics)
            .withAttribute("Currency", product.priceCurrencyCode)

    private fun analyticsPurchaseBegan(product: InAppBillingProduct) {
        val event = createIapProductEvent("IAP Purchase Began", product)

        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseCanceled(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Cancelled", product)

        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseFailed(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Failed", product)

        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseSucceeded(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Successful", product)

        LibraryAnalytics.write(event)
    }
    // endregion

    private fun checkProductsUpdated() {
        val singleProducts = singleProducts
        val subscriptionProducts = subscriptionProducts

        if (singleProducts != null &&
            subscriptionProducts != null &&
            onUpdateIapProductsCallback != null) {

            onUpdateIapProductsCallback?.let { it.invoke() }
        }
    }

    /**
     * Looked up on each access, so it is null whenever the async provider or its entitlements
     * provider is missing.
     */
    private val entitlementsProvider: EntitlementsProvider?
        get() = Provider.async?.entitlementsProvider

    /**
     * Canceling and failing both notify the error listener; they differ only in the analytics
     * event written.
     */
    private fun purchaseCanceled() {
        val productBeingPurchased = productBeingPurchased

        if (productBeingPurchased == null) {
            Log.error("No product being purchased!")

            return
        }

        purchaseErrorListener?.onPurchaseError(productBeingPurchased.identifier)

        analyticsPurchaseCanceled(productBeingPurchased)

        this.productBeingPurchased = null
    }

    private fun purchaseFailed() {
        val productBeingPurchased = productBeingPurchased

        if (productBeingPurchased == null) {
            Log.error("No product being purchased!")

            return
        }

        purchaseErrorListener?.onPurchaseError(productBeingPurchased.identifier)

        analyticsPurchaseFailed(productBeingPurchased)

        this.productBeingPurchased = null
    }

    /**
     * A success does not notify purchaseErrorListener, only analytics.
     */
    private fun purchaseSucceeded() {
        val productBeingPurchased = productBeingPurchased

        if (productBeingPurchased == null) {
            Log.error("No product being purchased!")

            return
        }

        analyticsPurchaseSucceeded(productBeingPurchased)

        this.productBeingPurchased = null
    }

    /**
     * The callback runs at once when there is no entitlements provider or the refresh call returns
     * null; otherwise it is passed only as onSuccess, so it runs after a successful refresh.
     */
    private fun updateEntitlementsWithPurchases(
        inAppPurchaseDescriptions: InAppPurchaseDescriptions,
        callback: () -> Unit,
    ) {
        userProfilePurchasedProductsGateway?.let {
            it.purchasedProducts = inAppPurchaseDescriptions
        }

        entitlementsProvider?.refreshEntitlementsIgnoringExpiryWithCallback()?.subscribeBy(
            onSuccess = { callback() },
        ) ?: callback()
    }

    /**
     * A product already being purchased is replaced without any outcome being reported for it.
     */
    override fun onStartPurchase(product: InAppBillingProduct) {
        productBeingPurchased = product

        analyticsPurchaseBegan(product)
    }

    override fun onPurchaseStarted() {
        // Don't do anything with this event.
    }

    override fun onPurchaseCanceled() {
        purchaseCanceled()
    }

    /**
     * The null check avoids the error log in purchaseSucceeded when no purchase is being tracked.
     */
    override fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
            if (productBeingPurchased != null) {
                purchaseSucceeded()
            }
        }
    }

    override fun onPurchaseFailed() {
        purchaseFailed()
    }

    /**
     * Order after the refresh: analytics, restore callback, the active-subscription callback only
     * when at least one subscription was restored, then the stored snapshot.
     */
    override fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
            if (restoreIsTriggeredByUser()) {
                LibraryAnalytics.write(Event.create("Restore Completed"))
            }

            onRestoreSubscriptionCallback?.invoke(
                inAppPurchaseDescriptions,
                /* failed = */ false,
            )

            if (inAppPurchaseDescriptions.subscriptions.isNotEmpty()) {
                restoredActiveSubscriptionCallback?.invoke()
            }

            currentProducts = inAppPurchaseDescriptions
        }
    }

    /**
     * A failed restore leaves entitlements and currentProducts unchanged.
     */
    override fun onRestoreFailed() {
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Failed"))
        }

        onRestoreSubscriptionCallback?.invoke(
            null,
            /* failed = */ true,
        )
    }

    override fun onRestoreStarted() {
        currentProducts = userProfilePurchasedProductsGateway?.purchasedProducts

        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Began"))
        }
    }

    override fun onSingleProductsUpdating() {
        // Don't do anything with this event.
    }

    override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {
        singleProducts = products

        checkProductsUpdated()
    }

    override fun onSingleProductsFailed() {
        // Don't do anything with this event.
    }

    override fun onSubscriptionProductsUpdating() {
        // Don't do anything with this event.
    }

    override fun onSubscriptionProducts(products: List<InAppBillingProduct>) {
        subscriptionProducts = products

        checkProductsUpdated()
    }

    override fun onSubscriptionProductsFailed() {
        // Don't do anything with this event.
    }

    /**
     * Failing to start counts as a failed purchase, reporting to the error listener and analytics.
     */
    override fun onStartPurchaseFailed() {
        purchaseFailed()
    }

    /**
     * Single products are searched first, so an identifier present in both lists resolves to the
     * single product; null when neither list has arrived or nothing matches.
     */
    fun productForIdentifier(identifier: String): InAppBillingProduct? =
        singleProducts?.firstOrNull { it.identifier == identifier } ?:
        subscriptionProducts?.firstOrNull { it.identifier == identifier }
}

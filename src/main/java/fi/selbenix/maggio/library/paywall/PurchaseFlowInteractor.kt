/*
 * Connects purchase-flow view events to PurchaseManager and PaywallIapContext. Construction
 * registers the presenter as the purchase error listener, so canceled or failed purchases reach
 * the view. Purchases resolve identifiers through the context; an unknown identifier or a missing
 * collaborator makes the request do nothing. Both close events run closeListener, then dispose the
 * presenter.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck

class PurchaseFlowInteractor(
    private val purchaseFlowViewPresenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val closeListener: (() -> Unit)?,
) : PurchaseFlowViewPresenter.Listener {

    init {
        paywallIapContext?.purchaseErrorListener = purchaseFlowViewPresenter
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    /**
     * Identifiers with no matching product in the received lists are ignored without error.
     */
    override fun onStartPurchase(productIdentifier: String) {
        paywallIapContext?.productForIdentifier(productIdentifier)?.let { product ->
            purchaseManager?.purchaseWithSubscriptionUpgradeCheck(product)
        }
    }

    override fun onCloseButtonClicked() {
        closeView()
    }

    override fun onResetMeterClicked() {
        // Nothing to do.
    }

    override fun onCloseViewRequest() {
        closeView()
    }

    /**
     * closeListener runs before the presenter is disposed.
     */
    private fun closeView() {
        closeListener?.invoke()

        purchaseFlowViewPresenter.dispose(true)
    }
}

/*
 * Builds a purchase flow presenter that opens a named HTML page of the asset pack, using the
 * factory's fixed settings. Every presenter it returns already has a PurchaseFlowInteractor as its
 * listener, built with the factory's purchase manager and IAP context.
 */
package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Single
import kotlinx.coroutines.CoroutineScope

/**
 * Makes purchase flow presenters for the HTML pages of the asset pack that are opened by name.
 */
class PurchaseFlowViewPresenterFactory(
    private val httpServerPort: Int?,
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformation: Single<String>,
    private val purchaseManager: PurchaseManager?,
) {
    /**
     * The container defaults to the factory's own, but a caller can show the page elsewhere; the
     * scope is per call.
     */
    fun presenterFromAsset(
        assetName: String,
        scope: CoroutineScope,
        containerView: ViewGroup = this.containerView,
        configuration: PurchaseFlowViewPresenter.Configuration = PurchaseFlowViewPresenter.Configuration(),
        mediaUploadHelper: WebViewMediaUploadHelper? = null,
    ): PurchaseFlowViewPresenter {
        // The asset name becomes the presenter's first HTML file.
        val presenter = PurchaseFlowViewPresenter(
            httpServerPort = httpServerPort,
            htmlProvider = htmlProvider,
            initialHtmlFile = AssetPackHtmlFile.File(assetName),
            containerView = containerView,
            paywall = paywall,
            iapContext = iapContext,
            accessInformation = accessInformation,
            scope = scope,
            configuration = configuration,
            mediaUploadHelper = mediaUploadHelper,
        )
        // The listener is set before the presenter is returned, so the caller gets it already
        // wired; the last interactor argument is passed as null.
        presenter.listener = PurchaseFlowInteractor(presenter, purchaseManager, iapContext, null)
        return presenter
    }
}

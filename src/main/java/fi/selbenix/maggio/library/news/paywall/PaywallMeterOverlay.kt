/*
 * Shows paywall or meter HTML from an asset pack in a transparent web view laid over an article
 * container, chosen by a view model's state. adjustViewsForPaywall either removes that overlay or
 * calls setOverlayWithFile, which reuses or adds the web view and records its view model and
 * article in viewModels. It then sets up the page's bridge and listener and loads the HTML. When
 * the page finishes loading, or a purchase fails, updateHtmlContext sends free-article count,
 * products and access information into the page. Special URLs the page opens are turned into
 * sign-in, subscribe, register or metered-access requests.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PaywallHtmlContext
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.Single

/**
 * Acts as the page's JavaScript-interface listener, so the page can start a purchase. It is also
 * the purchase-error listener, so a failed product can be flagged in every open overlay.
 */
class PaywallMeterOverlay(
    private val context: Context,
    private val globalKeyValueStore: KeyValueStore,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    private val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>,
) : PaywallJavascriptInterface.Listener, PaywallIapContext.PurchaseErrorListener {
    /**
     * When null, setOverlayWithFile loads the HTML as a file URL. When set, it loads the HTML with
     * a base URL on this server's listening port. It must be set before setOverlayWithFile for the
     * server path to be used.
     */
    var httpServer: NewsArticleHttpServer? = null
    interface Listener {
        fun onPaywallMeterSignIn(subscriptionInfo: Map<String, String>?)
        fun onPaywallMeterSubscribe(subscriptionInfo: Map<String, String>?)
        fun onPaywallMeterRegister(subscriptionInfo: Map<String, String>?)
        fun onPaywallOverlayStartPurchase(productIdentifier: String)
    }

    /**
     * One entry per overlay web view, keyed by its wrapper. Entries are added or replaced in
     * setOverlayWithFile and removed in removeOverlay. Events, permission clicks and purchase
     * errors read them.
     */
    private val viewModels = mutableMapOf<MraidWebViewWrapper, Pair<ViewModel, NewsArticleFeedArticle>>()
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()

    // Injected
    private val nativeRequestQueue = Provider.static.nativeRequestQueue
    private val assetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory
    /**
     * Read again through Provider.async on every access, so it is null until that provider exists.
     * Callers then pass null or fall back to an empty product list.
     */
    private val loginStateProvider: LoginStateProvider?
        get() = Provider.async?.loginStateProvider
    private val purchaseInfoProvider: PurchaseInfoProvider?
        get() = Provider.async?.purchaseInfoProvider
    private val fsExecutor = ExecutorPool.fsExecutor
    private val uiExecutor = ExecutorPool.uiExecutor

    @SuppressLint("AddJavascriptInterface")
    private fun configureWrapperForArticle(viewModel: ViewModel, wrapper: MraidWebViewWrapper) {
        // Runs before the page is loaded so the page loaded next can reach this bridge under this
        // name. Calls from the page arrive in onStartPurchase and the other interface overrides.
        wrapper.webView.addJavascriptInterface(
            PaywallJavascriptInterface(this),
            "RichieAndroidPaywallJSI"
        )
        wrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun onClose() {
            }

            override fun onConsoleMessage(msg: String?) {
            }

            override fun onShowFileChooser(
                callback: ValueCallback<Array<Uri>>?,
                params: WebChromeClient.FileChooserParams?
            ): Boolean {
                return false
            }

            override fun onSetSwipingEnabled(enabled: Boolean) {
            }

            override fun onOpenSignIn() {
                // Passes an empty map, not null, since this path carries no subscription
                // parameters.
                listener.onPaywallMeterSignIn(emptyMap())
            }

            override fun onSetConsent(consentJson: String) {
            }

            override fun onEventReceived(name: String?, eventData: String?) {
                // Looked up when the event arrives, so the publisher is that of the article now
                // shown in this wrapper. Events from an overlay that has already been removed are
                // dropped.
                val articleInfo = viewModels[wrapper]
                    ?: return
                webViewHttpEventProcessor.processEvent(
                    name,
                    eventData,
                    articleInfo.second.publisherId,
                    null
                )
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
            }

            override fun onShowCustomView(
                webView: WebView,
                view: View,
                callback: WebChromeClient.CustomViewCallback
            ) {
            }

            override fun onHideCustomView(webView: WebView) {
            }

            override fun onLinkClicked(url: String?) {
            }

            override fun onWebViewLoaded(success: Boolean) {
                // Runs whether or not loading succeeded. With no purchase info provider yet, the
                // page gets an empty product list.
                updateHtmlContext(viewModel, wrapper,
                    purchaseInfoProvider?.allProducts ?: emptyList())
            }

            override fun skipOverrideUrlLoading(view: View, url: String): Boolean {
                return false
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                return Provider.static.urlInterceptor.interceptRequest(request)
            }

            override fun contentInterceptedByClient(url: String): Boolean {
                // Returning true for every intercepted URL keeps the web view from navigating.
                // URLs that match no known callback are swallowed with no action.
                when (val callback = PurchaseFlowWebViewCallbacks.onCallback(url)) {
                    is PurchaseFlowWebViewCallbacks.Callback.AskPermission -> {
                        handlePaywallPermissionClick(wrapper)
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                        listener.onPaywallMeterSignIn(callback.params)
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                        listener.onPaywallMeterSubscribe(callback.params)
                    }
                    is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                        listener.onPaywallMeterRegister(callback.params)
                    }
                    else -> {}
                }
                return true
            }
        })
    }

    override fun onStartPurchase(productIdentifier: String) {
        listener.onPaywallOverlayStartPurchase(productIdentifier)
    }

    override fun onRestorePurchases() {
    }

    override fun onSignIn(email: String, userToken: String) {
    }

    /**
     * Called when there's a new purchase error.
     */
    override fun onPurchaseError(productIdentifier: String) {
        // Every tracked overlay is refreshed, not only the one that started the purchase.
        viewModels.forEach { (wrapper, viewModelWithArticle) ->
            if (viewModelWithArticle != null) {
                val viewModel = viewModelWithArticle.first
                // Go through all products so that the failed one can be given
                // the "purchase error" state in the product list.
                val products = purchaseInfoProvider?.allProducts ?: emptyList()

                updateHtmlContext(
                    viewModel,
                    wrapper,
                    products.map {
                        // Example: products A and B, error for B: A is passed unchanged and B is
                        // passed as a copy with state PURCHASE_ERROR.
                        if (it.id == productIdentifier) {
                            it.copy(state = SimpleIapProduct.State.PURCHASE_ERROR)
                        } else {
                            it
                        }
                    }
                )
            }
        }
    }

    /**
     * Update the paywall overlay's HTML context, including the products list.
     */
    private fun updateHtmlContext(
        viewModel: ViewModel,
        wrapper: MraidWebViewWrapper,
        products: Collection<SimpleIapProduct>
    ) {
        // The context is written only once accessInformation emits, and each call subscribes
        // again. isRestoring is always false here.
        accessInformation.subscribeBy { accessInformation ->
            PaywallHtmlContext.updateContext(
                mraidWebViewWrapper = wrapper,
                numberOfRemainingFreeArticles = viewModel.freeStoriesLeft,
                subscriptionProducts = products,
                accessInformation = accessInformation,
                loginStateProvider = loginStateProvider,
                isRestoring = false,
                iapContext = iapContext
            )
        }
    }

    /**
     * Adds a new web view filling the container and returns its wrapper.
     */
    private fun addPaywallWebView(layout: ViewGroup): MraidWebViewWrapper {
        val wrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        val view = wrapper.webView
        view.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // A transparent background lets the article underneath show through the overlay.
        view.setBackgroundColor(Color.TRANSPARENT)
        // The wrapper is stored as the view's tag, which is how existingOverlay finds it again
        // among the container's children.
        view.tag = wrapper
        view.id = R.id.m_paywall_overlay_web_view
        layout.addView(view)

        return wrapper
    }

    private fun existingOverlay(layout: ViewGroup): MraidWebViewWrapper? {
        // Returns the first child tagged with a wrapper. Because setOverlayWithFile reuses that
        // child, a container normally holds one overlay.
        for (i in 0 until layout.childCount)
            when (val wrapper = layout.getChildAt(i).tag) {
                is MraidWebViewWrapper -> return wrapper
                else -> {}
            }
        return null
    }

    private fun handlePaywallPermissionClick(wrapper: MraidWebViewWrapper) {
        // Does nothing if the wrapper is no longer tracked. Otherwise it asks for metered access
        // to the article stored for this overlay.
        val prev = viewModels[wrapper] ?: return
        paywallInfoProvider.requestMeteredAccessToArticle(prev.second.makeArticle())
    }

    /**
     * Does nothing when the container has no overlay. Otherwise it detaches the view, forgets its
     * entry, then disposes the wrapper.
     */
    private fun removeOverlay(layout: ViewGroup): Unit {
        val overlayWrapper = existingOverlay(layout)
        overlayWrapper?.apply {
            layout.removeView(this.webView)
            viewModels.remove(this)
            this.dispose()
        }
    }

    private fun setOverlayWithFile(
        file: AssetPackHtmlFile?,
        article: NewsArticleFeedArticle,
        viewModel: ViewModel,
        layout: ViewGroup,
    ) {
        // A missing file leaves any existing overlay exactly as it is.
        if (file == null) {
            return
        }
        val wrapper: MraidWebViewWrapper = existingOverlay(layout) ?: addPaywallWebView(layout)

        val prevViewModel = viewModels[wrapper]?.first
        val prevUuid = viewModels[wrapper]?.second
        // The page is reconfigured and reloaded only when the article's uuid or the view model
        // differs from what this wrapper shows. Example: the same article with an equal view model
        // causes no reload, so the page keeps its state. On first use there is no previous entry,
        // so the page loads.
        if (article.uuid() != prevUuid?.uuid() ?: null || prevViewModel != viewModel) {
            viewModels[wrapper] = Pair(viewModel, article)
            configureWrapperForArticle(viewModel, wrapper)
            // The base URL points at the article assets for this publisher on the local server, so
            // relative links in the HTML resolve there.
            val baseUrl = httpServer?.let { httpServer ->
                newsArticleHttpUrlFactory.articleAssets(
                    httpServer.listeningPort,
                    article.publisherId,
                    null
                )
            }

            if (baseUrl != null) {
                // The file is read on fsExecutor and loaded on uiExecutor. If the provider returns
                // no file, loading is abandoned. An unreadable file becomes an empty page.
                fsExecutor.execute {
                    val htmlFile = assetPackHtmlProvider.file(file) ?: return@execute
                    val html = Helpers.loadStringFromDisk(htmlFile) ?: ""
                    uiExecutor.execute {
                        wrapper.webView.loadDataWithBaseURL(
                            baseUrl, html, "text/html; charset=UTF-8", "UTF-8", ""
                        )
                    }
                }
            } else {
                // Without a server, the file is resolved on the calling thread and opened directly
                // by its file URL.
                val htmlFile = assetPackHtmlProvider.file(file) ?: return
                wrapper.webView.loadUrl(Uri.fromFile(htmlFile).toString())
            }
        }
    }

    fun adjustViewsForPaywall(
        viewModel: ViewModel,
        containerView: ViewGroup,
        article: NewsArticleFeedArticle,
    ) {
        // PAYWALL, METER_STRIP and NONE remove the overlay. The two overlay states differ only in
        // which file is shown.
        when (viewModel.state) {
            ViewModel.State.PAYWALL -> removeOverlay(containerView)
            ViewModel.State.PAYWALL_OVERLAY -> setOverlayWithFile(
                file = viewModel.paywallOverlayFile,
                article = article,
                viewModel = viewModel,
                layout = containerView,
            )
            ViewModel.State.METER_OVERLAY -> setOverlayWithFile(
                file = viewModel.meterOverlayFile,
                article = article,
                viewModel = viewModel,
                layout = containerView,
            )
            ViewModel.State.METER_STRIP -> removeOverlay(containerView)
            ViewModel.State.NONE -> removeOverlay(containerView)
        }
    }
}

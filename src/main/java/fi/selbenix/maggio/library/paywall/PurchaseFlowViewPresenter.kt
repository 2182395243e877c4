/*
 * Shows a paywall and purchase flow as an HTML page in an MRAID web view placed inside a container
 * view, and keeps that page in step with purchase, entitlement and login state. `presentView`
 * subscribes to entitlement updates and OAuth2 credential changes, builds the web view and adds it
 * to the container. The page reports back in two ways: through the `RichieAndroidPaywallJSI`
 * JavaScript interface, which calls this presenter's listener methods, and through intercepted
 * URLs, which the anonymous web view listener turns into screen swaps, sign-in or register views,
 * universal links or close requests. After each change, `updateHtmlContext` pushes remaining free
 * articles, products, access information and login state to the page; it does nothing while no web
 * view exists. `dispose` removes the web view, completes any pending request and clears the Rx
 * subscriptions.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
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
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2Credentials
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.toFileUrl
import fi.selbenix.maggio.reader.Maggio
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A null `httpServerPort` makes every page load from a file URL; a port makes pages load as
 * strings with a base URL on the local HTTP server, so relative resources resolve there.
 */
public class PurchaseFlowViewPresenter @JvmOverloads constructor(
  private val httpServerPort: Int? = null,
  private val htmlProvider: AssetPackHtmlProvider,
  private val initialHtmlFile: AssetPackHtmlFile,
  private val containerView: ViewGroup,
  internal val paywall: NewsPaywall?,
  internal val iapContext: PaywallIapContext?,
  internal val accessInformation: Single<String>,
  private val scope: CoroutineScope,
  public val initialContext: String = "",
  private val configuration: Configuration = Configuration(),
  internal val mediaUploadHelper: WebViewMediaUploadHelper? = null,
) : PaywallJavascriptInterface.Listener,
  PaywallIapContext.PurchaseErrorListener {

  /**
   * With `handleActionsAsUniversalLinks`, an unrecognised intercepted URL is tried as a universal
   * link, but only when a universal link opener exists. `isNestedScrollView` is passed straight to
   * the web view wrapper.
   */
  public data class Configuration(
    public val handleActionsAsUniversalLinks: Boolean = false,
    public val isNestedScrollView: Boolean = false,
  )

  private val context = containerView.context
  private val logOutInteractor = LogOutInteractor()
  private val globalKeyValueStore = Maggio.getGlobalKeyValueStore(context)
  private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
  private val userProfile = Provider.static.userProfile
  private val nativeRequestQueue = Provider.static.nativeRequestQueue
  private val screenTracker = Provider.static.screenTracker
  private val fsExecutor = ExecutorPool.fsExecutor
  private val uiExecutor = ExecutorPool.uiExecutor
  private val disposeBag = CompositeDisposable()
  private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory

  /**
   * The web view listener captures `listener` as it is when the web view is built, so `listener`
   * must be set before `presentView` for page actions to reach it.
   */
  public interface Listener {
    public fun onCloseViewRequest()
    public fun onRestorePurchases()
    public fun onStartPurchase(productIdentifier: String)
    public fun onCloseButtonClicked()
    public fun onResetMeterClicked()
  }

  public var listener: Listener? = null

  /**
   * This is the single current web view. It is null before `presentView` and after `dispose`, and
   * the load callbacks and context updates check against it.
   */
  private var mraidWebViewWrapper: MraidWebViewWrapper? = null
  private var articleContext: ArticleContext? = null
  private var injectionContext: InjectionContext? = null
  /**
   * It is completed at most once: `complete` clears it right after completing it, so later
   * sign-ins or disposes don't complete it again.
   */
  private var requestCompletable: RequestCompletable? = null
  /**
   * Local product state overrides, such as purchasing or error, that `iapProducts()` lays over the
   * provider's product list.
   */
  private var iapProducts: List<SimpleIapProduct>? = null
  /**
   * Set by restore, sign-in and purchase actions; a failed entitlements update resets it to
   * UNKNOWN.
   */
  private var state: State = State.UNKNOWN

  /**
   * Every product update from the IAP context re-pushes the page context; until a web view exists
   * this does nothing.
   */
  init {
    iapContext?.onUpdateIapProductsCallback = { updateHtmlContext() }
  }

  internal enum class State {
    UNKNOWN,
    WAITING_FOR_SIGN_IN,
    PURCHASING,
    RESTORING,
  }

  /**
   * Registered in `InjectionContextProvider` under its `uuid` so the local HTTP server path can
   * find it again.
   */
  public interface InjectionContext {
    public val uuid: UUID
    public var additionalContext: Map<String, String>
    public val context: Map<String, Any>
  }

  /**
   * `context` is rebuilt on every read. With an edition it holds an "issue" map of four fields,
   * and the additional entries are added afterwards, so an additional "issue" key replaces the
   * edition map.
   */
  public class InjectionContextEdition(
    public val edition: Edition? = null,
    override var additionalContext: Map<String, String> = emptyMap(),
  ) : InjectionContext {
    override val uuid: UUID = UUID.randomUUID()
    override val context: Map<String, Any>
      get() = buildMap {
        edition?.let { edition ->
          put(
            "issue",
            mapOf(
              "IssueName" to edition.title,
              "ProductTag" to edition.productTag,
              "ProductName" to edition.productName,
              "IssueGuid" to edition.id,
            ),
          )
        }

        putAll(additionalContext)
      }
  }

  /**
   * `context` takes `additionalContext` once at construction, so assigning a new
   * `additionalContext` later leaves `context` unchanged.
   */
  public class InjectionContextDefault(
    override var additionalContext: Map<String, String> = emptyMap(),
  ) : InjectionContext {
    override val uuid: UUID = UUID.randomUUID()
    override val context: Map<String, Any> = additionalContext
  }

  /**
   * These are looked up from `Provider` on each access, so any of them may be null until the async
   * provider is ready; every use is null-safe.
   */
  private val entitlementsProvider: EntitlementsProvider?
    get() = Provider.async?.entitlementsProvider
  private val navigationCoordinator: NavigationCoordinator?
    get() = Provider.navigationCoordinator.value
  internal val oauth2LoginManager: OAuth2LoginManager?
    get() = Provider.async?.oauth2LoginManager
  private val purchaseInfoProvider: PurchaseInfoProvider?
    get() = Provider.async?.purchaseInfoProvider
  internal val loginStateProvider: LoginStateProvider?
    get() = Provider.async?.loginStateProvider
  internal val universalLinkOpener: IUniversalLinkOpener?
    get() = Provider.universalLinkOpener.value
  private val userTokenGateway: TokenGateway?
    get() = Provider.async?.tokenGateway

  /**
   * Binds the listener to this exact wrapper so `onWebViewLoaded` can tell whether it still
   * belongs to the current web view. Loading starts here, before the caller stores or attaches the
   * wrapper.
   */
  private fun webView(
    file: AssetPackHtmlFile,
    articleContext: ArticleContext?,
    injectionContext: InjectionContext?,
  ): MraidWebViewWrapper {
    val webView = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue, configuration.isNestedScrollView)
    webView.getWebView().layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    webView.getWebView().settings.domStorageEnabled = true
    webView.getWebView().id = R.id.m_purchase_flow_web_view
    webView.setListener(
      webViewListener(
        injectionContext = injectionContext,
        eventListener = this.listener,
        purchaseFlowViewPresenter = this,
        articleContext = articleContext,
        navigationCoordinator = navigationCoordinator,
        oauth2LoginManager = oauth2LoginManager,
        mraidWebViewWrapper = webView,
      ),
    )
    loadHtmlFile(webView, file, articleContext?.publisherId, articleContext?.contentHash, injectionContext)

    return webView
  }

  @SuppressLint("AddJavascriptInterface")
  private fun loadHtmlFile(
    mraidWebViewWrapper: MraidWebViewWrapper?,
    file: AssetPackHtmlFile,
    publisherId: String?,
    contentHash: String?,
    injectionContext: InjectionContext?,
  ) {
    // A JavaScript interface is visible only to pages loaded after it is added, so it is added
    // again before each load, including screen swaps in the same web view.
    mraidWebViewWrapper?.getWebView()?.addJavascriptInterface(PaywallJavascriptInterface(this), "RichieAndroidPaywallJSI")

    httpServerPort?.let { port ->
      val internalPath = injectionContext?.takeIf { it.context.isNotEmpty() }?.let {
        InjectionContextProvider.contexts[it.uuid.toString()] = it
        "injectionContext-${it.uuid}/"
      } ?: ""

      // With a publisher, assets resolve against the article's assets for that content hash.
      // Without one, they resolve against the app asset folder that holds the HTML file, or an
      // empty parent when it has none.
      val baseUrl = publisherId?.let {
        newsArticleHttpUrlFactory.articleAssets(port, publisherId, contentHash, internalPath)
      } ?: run {
        newsArticleHttpUrlFactory.appAsset(port, htmlProvider.relativeAssetParent(file).orEmpty(), internalPath)
      }

      // The file is read on the file-system executor and the web view is used only on the UI
      // executor, because WebView calls must run on the main thread. A missing or unreadable file
      // disposes the whole flow.
      fsExecutor.execute {
        val data = htmlProvider.file(file)?.let {
          Helpers.loadStringFromDisk(it)
        }

        uiExecutor.execute {
          if (data != null) {
            mraidWebViewWrapper?.getWebView()?.loadDataWithBaseURL(
              baseUrl,
              data,
              "text/html; charset=UTF-8",
              "UTF-8",
              "",
            )
          } else {
            dispose(true)
          }
        }
      }
    } ?: run {
      // Without a server port, the page loads directly from its file URL. A missing file disposes
      // the flow and stops before any load.
      val htmlFile = htmlProvider.file(file) ?: run {
        dispose(true)
        return
      }
      mraidWebViewWrapper?.getWebView()?.loadUrl(htmlFile.toFileUrl())
    }
  }

  /**
   * The screen loaders reuse the current web view and replace its page, keeping the same
   * JavaScript interface name.
   */
  internal fun loadSubscribeScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) =
    loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.PaywallScreen, publisherId, contentHash, injectionContext)

  internal fun loadSignInScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) =
    loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.SignInScreen, publisherId, contentHash, injectionContext)

  internal fun loadRegisterScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) =
    loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.Register, publisherId, contentHash, injectionContext)

  /**
   * The page is told it is restoring before the restore starts. The flag is cleared by the next
   * context push, such as the one after a successful entitlements update.
   */
  override fun onRestorePurchases() {
    state = State.RESTORING
    updateHtmlContext(restoring = true)
    listener?.onRestorePurchases()
  }

  /**
   * Called from page script. It ends any existing session first, then stores the new token and
   * email, refreshes entitlements so the entitlements subscription re-pushes context, records
   * analytics and completes the pending request.
   */
  override fun onSignIn(
    email: String,
    userToken: String,
  ) {
    logOutInteractor.logOut(false)
    state = State.WAITING_FOR_SIGN_IN
    userTokenGateway?.token = userToken
    userProfile.userName = email
    entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
    LibraryAnalytics.setSignedIn(true)
    LibraryAnalytics.write(Event.create("Sign in successful"))
    complete()
  }

  /**
   * The host starts the purchase, then the page sees the product as PURCHASING through the local
   * overrides until new product or entitlement data replaces it.
   */
  override fun onStartPurchase(productIdentifier: String) {
    state = State.PURCHASING
    listener?.onStartPurchase(productIdentifier)
    updateHtmlContext(subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASING))
  }

  /**
   * The failed product shows PURCHASE_ERROR; `state` stays as it was.
   */
  override fun onPurchaseError(productIdentifier: String) {
    updateHtmlContext(
      subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASE_ERROR,
      ),
    )
  }

  internal fun complete() {
    requestCompletable?.complete()
    requestCompletable = null
  }

  /**
   * Dispose the web view, if any is created, and any subscriptions for updates.
   *
   * @param removeWebView Boolean indicating whether to remove the web view from the container
   */
  public fun dispose(removeWebView: Boolean) {
    // Removal is optional so a host that manages the container itself can keep the view tree. A
    // failed page load always passes true.
    if (removeWebView) {
      containerView.removeView(mraidWebViewWrapper?.getWebView())
    }
    mraidWebViewWrapper?.dispose()
    mraidWebViewWrapper = null
    complete()
    disposeBag.clear()
    // Recorded on every dispose, including one caused by a missing HTML file.
    screenTracker.currentScreenChanged("PurchaseFlowClosed")
  }

  /**
   * Provider products win when purchased; otherwise a local override with the same id wins. For
   * example, provider [A PURCHASED, B] with overrides [A PURCHASING, B PURCHASE_ERROR] gives [A
   * PURCHASED, B PURCHASE_ERROR]. Products the provider no longer lists are dropped, and without a
   * provider the list is empty.
   */
  private fun iapProducts(): List<SimpleIapProduct> {
    return (purchaseInfoProvider?.getAllProducts() ?: emptyList()).map { product ->
      if (product.state == SimpleIapProduct.State.PURCHASED) {
        return@map product
      }

      iapProducts?.find {
        it.id == product.id
      } ?: product
    }
  }

  /**
   * The default arguments are evaluated at call time, so each push reflects the product overrides
   * current at that moment.
   */
  private fun updateHtmlContext(
    iapProducts: List<SimpleIapProduct> = iapProducts(),
    restoring: Boolean = false,
    oauth2Credentials: OAuth2Credentials? = null,
  ) {
    // The wrapper is copied to a local first, so the launched coroutine updates the web view that
    // was current when the call was made, even if the field changes later.
    val mraidWebViewWrapper = this.mraidWebViewWrapper
    if (mraidWebViewWrapper == null) {
      return
    }

    scope.launchWithOuterScope { mraidWebViewWrapper.htmlContextUpdate(oauth2Credentials, this@PurchaseFlowViewPresenter, iapProducts, restoring) }
  }

  /**
   * Load the selected HTML file and update presentation status
   * as resources is shown or hidden.
   */
  public fun presentView(
    articleContext: ArticleContext? = null,
    injectionContext: InjectionContext? = null,
    requestCompletable: RequestCompletable? = null,
  ) {
    // Returns when the current web view is already in the container, so a repeated call adds no
    // second view or duplicate subscriptions. After `dispose`, a new call subscribes again.
    if (mraidWebViewWrapper?.getWebView()?.let { containerView.indexOfChild(it) != -1 } == true) {
      return
    }

    // Any successful update re-pushes the context with `restoring` false; a failure also resets
    // `state`.
    entitlementsProvider?.entitlementsUpdate?.subscribeBy(
      onNext = { entitlementsUpdate ->
        when (entitlementsUpdate) {
          is EntitlementsUpdate.Success -> {
            when (state) {
              State.RESTORING -> updateHtmlContext(restoring = false)
              else -> updateHtmlContext()
            }
          }
          is EntitlementsUpdate.Failure -> {
            state = State.UNKNOWN
            updateHtmlContext()
          }
        }
      },
    )?.disposeIn(disposeBag)
    // New credentials go straight into the page context. This collection runs in `scope` and lasts
    // as long as that scope.
    oauth2LoginManager?.credentialsDidChangeFlow?.onEach { oAuth2Credentials ->
      updateHtmlContext(oauth2Credentials = oAuth2Credentials)
    }?.launchIn(scope)
    this.articleContext = articleContext
    this.injectionContext = injectionContext
    this.requestCompletable = requestCompletable
    screenTracker.currentScreenChanged("PurchaseFlowDisplayed")
    // The field is assigned right after creation, and the load callback compares against it, so
    // loads from a replaced wrapper don't push context.
    mraidWebViewWrapper = webView(initialHtmlFile, articleContext, injectionContext)
    mraidWebViewWrapper?.getWebView()?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    // A transparent background lets the container show through until the page paints.
    mraidWebViewWrapper?.getWebView()?.setBackgroundColor(Color.TRANSPARENT)
    containerView.addView(mraidWebViewWrapper?.getWebView())
  }

  /**
   * Article, coordinator and login manager values are captured once per web view, so later screens
   * in the same view use the same publisher and content hash.
   */
  private fun webViewListener(
    injectionContext: InjectionContext?,
    eventListener: Listener?,
    purchaseFlowViewPresenter: PurchaseFlowViewPresenter,
    articleContext: ArticleContext?,
    navigationCoordinator: NavigationCoordinator?,
    oauth2LoginManager: OAuth2LoginManager?,
    mraidWebViewWrapper: MraidWebViewWrapper,
  ): MraidWebViewWrapper.Listener = object : MraidWebViewWrapper.Listener {
    private val publisherId = articleContext?.publisherId
    private val contentHash = articleContext?.contentHash

    // The presenter's injection context wins. Otherwise non-empty URL parameters become a new
    // default context, and empty parameters give null, so no injection path segment is used.
    private fun injectionContext(params: Map<String, String>): InjectionContext? =
      injectionContext ?: params.takeIf { it.isNotEmpty() }?.let { InjectionContextDefault(it) }

    // Precedence: an OAuth2 manager logs in natively; otherwise a configured authentication URL
    // opens the modal sign-in view; otherwise the HTML sign-in screen replaces this page.
    private fun signIn(params: Map<String, String>) {
      when {
        hasOauth2Login(oauth2LoginManager) -> oauth2LoginManager?.login(context)
        hasExternalLogin(purchaseFlowViewPresenter) -> navigationCoordinator?.showModalSignInView(params, articleContext)
        else -> purchaseFlowViewPresenter.loadSignInScreen(publisherId, contentHash, injectionContext(params))
      }
    }

    // Returns false when there is no opener or the link was NOT_HANDLED. Otherwise it asks the
    // host to close the flow and returns true.
    private fun openUniversalLink(url: String): Boolean {
      val action = handleUniversalLink(purchaseFlowViewPresenter, articleContext, url)
      if (action == null || action == SelectionItemAction.NOT_HANDLED) return false
      eventListener?.onCloseViewRequest()
      return true
    }

    // Every recognised callback returns true, even if its handler did nothing; the result of
    // `openUniversalLink` for `UniversalLink` is not used. Only `Unknown` can return false, which
    // happens when universal-link handling is off or the link isn't handled.
    override fun contentInterceptedByClient(urlString: String): Boolean {
      when (val callback = PurchaseFlowWebViewCallbacks.onCallback(urlString)) {
        is PurchaseFlowWebViewCallbacks.Callback.SignIn -> signIn(callback.params)
        is PurchaseFlowWebViewCallbacks.Callback.Register ->
          if (hasExternalRegister(purchaseFlowViewPresenter)) {
            navigationCoordinator?.showModalRegisterUserView(callback.params, articleContext)
          } else {
            purchaseFlowViewPresenter.loadRegisterScreen(publisherId, contentHash, injectionContext(callback.params))
          }
        is PurchaseFlowWebViewCallbacks.Callback.Subscribe ->
          purchaseFlowViewPresenter.loadSubscribeScreen(publisherId, contentHash, injectionContext(callback.params))
        is PurchaseFlowWebViewCallbacks.Callback.CloseView,
        is PurchaseFlowWebViewCallbacks.Callback.ReturnToFrontPage -> eventListener?.onCloseViewRequest()
        is PurchaseFlowWebViewCallbacks.Callback.ResetMeter -> {
          // Resets the paywall meter before notifying the host, so the host sees the new count.
          paywall?.debug_resetMeter()
          eventListener?.onResetMeterClicked()
        }
        is PurchaseFlowWebViewCallbacks.Callback.UniversalLink -> openUniversalLink(callback.url)
        is PurchaseFlowWebViewCallbacks.Callback.AskPermission -> Log.info("Permission requests are not handled here: $urlString")
        is PurchaseFlowWebViewCallbacks.Callback.Unknown ->
          return handleActionsAsUniversalLinks(purchaseFlowViewPresenter) && openUniversalLink(urlString)
      }
      return true
    }

    override fun onClose() {
      eventListener?.onCloseButtonClicked()
    }

    override fun onConsoleMessage(message: String?) {}

    // Page events are forwarded with this web view's publisher id and no further argument.
    override fun onEventReceived(command: String?, parameters: String?) {
      webViewHttpEventProcessor.processEvent(command, parameters, publisherId, null)
    }

    override fun onHideCustomView(webView: WebView?) {}

    override fun onLinkClicked(url: String?) {}

    override fun onOpenSignIn() {
      signIn(emptyMap())
    }

    override fun onProgressChanged(webView: WebView?, newProgress: Int) {}

    override fun onSetConsent(json: String?) {}

    override fun onSetSwipingEnabled(swipingEnabled: Boolean) {}

    override fun onShowCustomView(webView: WebView?, view: View?, callback: WebChromeClient.CustomViewCallback?) {}

    // Only the current wrapper triggers a push, so a page finishing in a disposed or replaced web
    // view does not.
    override fun onWebViewLoaded(isAdLocal: Boolean) {
      if (this@PurchaseFlowViewPresenter.mraidWebViewWrapper === mraidWebViewWrapper) {
        updateHtmlContext()
      }
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? =
      Provider.static.urlInterceptor.interceptRequest(request)

    override fun skipOverrideUrlLoading(view: View?, url: String?): Boolean = false

    override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}

    // Returns false when no upload helper was given or it declines the request.
    override fun onShowFileChooser(
      filePathCallback: ValueCallback<Array<Uri>>?,
      fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean = mediaUploadHelper?.showMediaChooserIfSupported(context, filePathCallback, fileChooserParams) ?: false

    override fun onPageCommitVisible(view: WebView?, url: String?) {}
  }

  /**
   * Passes the paywall's state (free articles left, products, user, access) to the page.
   */
  private suspend fun MraidWebViewWrapper.htmlContextUpdate(
    oauth2Credentials: OAuth2Credentials?,
    purchaseFlowViewPresenter: PurchaseFlowViewPresenter,
    iapProducts: List<SimpleIapProduct>,
    restoring: Boolean,
  ) {
    val accessInformation = purchaseFlowViewPresenter.accessInformation.valueOrNull() ?: "unknown"
    val loginStateProvider = purchaseFlowViewPresenter.loginStateProvider
    PaywallHtmlContext.updateContext(
      this,
      purchaseFlowViewPresenter.paywall?.getNumberOfRemainingFreeArticles() ?: 0,
      iapProducts,
      accessInformation,
      loginStateProvider,
      restoring,
      purchaseFlowViewPresenter.iapContext,
    )
  }

  /**
   * This public entry lets the host force a context push, for example after outside state changes.
   */
  public fun updateContext() {
    updateHtmlContext()
  }

  /**
   * The matching product is replaced by one built from only its id and the new state. For example,
   * id "B" with PURCHASING turns [A, B] into [A, B PURCHASING]. An unknown id leaves the list
   * unchanged, but the result is still stored as the overrides.
   */
  private fun subscriptionProductsWithModifiedProduct(productIdentifier: String, state: SimpleIapProduct.State): List<SimpleIapProduct> {
    val modifiedProducts = iapProducts().map { product ->
      if (product.id == productIdentifier) {
        SimpleIapProduct(
          id = productIdentifier,
          state = state,
        )
      } else {
        product
      }
    }
    iapProducts = modifiedProducts
    return modifiedProducts
  }

  public companion object {
    /**
     * External login is available only when the app config has an authentication URL.
     */
    internal fun hasExternalLogin(purchaseFlowViewPresenter: PurchaseFlowViewPresenter): Boolean = purchaseFlowViewPresenter.userProfile.appConfig?.authenticationUrl != null

    internal fun hasExternalRegister(purchaseFlowViewPresenter: PurchaseFlowViewPresenter): Boolean = purchaseFlowViewPresenter.userProfile.appConfig?.registrationUrl != null

    internal fun hasOauth2Login(oauth2LoginManager: OAuth2LoginManager?): Boolean = oauth2LoginManager != null

    /**
     * Both the configuration flag and a universal link opener are required.
     */
    internal fun handleActionsAsUniversalLinks(purchaseFlowViewPresenter: PurchaseFlowViewPresenter): Boolean = purchaseFlowViewPresenter.configuration.handleActionsAsUniversalLinks &&
      purchaseFlowViewPresenter.universalLinkOpener != null

    /**
     * Returns null when no opener exists. The link is opened with the article id as source context
     * and an empty completion callback.
     */
    internal fun handleUniversalLink(purchaseFlowViewPresenter: PurchaseFlowViewPresenter, articleContext: ArticleContext?, url: String?): SelectionItemAction? = purchaseFlowViewPresenter.universalLinkOpener?.tryToOpenUniversalLink(
      url,
      NavigationSource.UniversalLink,
      articleContext?.id,
    ) { }
  }
}

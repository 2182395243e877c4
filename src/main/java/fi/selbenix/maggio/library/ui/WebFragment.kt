/*
 * Shows one configured URL in a WebView tab and keeps that page in step with the user's login
 * state. createWebFragment packs the settings into the arguments Bundle, onCreate unpacks them and
 * registers for login changes, and onCreateView builds the WebView with its link, popup and
 * file-chooser handling before the first load. Each load runs in a lifecycle coroutine that may
 * add the login token to the URL fragment and a bearer header. A login change reloads the page,
 * and onDestroy unregisters and disposes the WebView.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.webview.WebViewWrapper
import fi.selbenix.common.webview.WebViewWrapperFactory
import fi.selbenix.googleads.registerWebViewForGoogleAds
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.UrlContent
import fi.selbenix.maggio.library.news.SelectionItemAction

class WebFragment : Fragment(), TabConfigEquality, ScrollableFragment, LoginStateProvider.Listener {

    /**
     * Only onCreate assigns this, from the arguments; a missing entry reads as 0.
     */
    override var position = 0
        private set

    private var contentUrl: String? = null

    private var webViewWrapper: WebViewWrapper? = null
    private var urlContentTokenFragmentKey: String? = null
    private var requestToken: UrlContent.TokenSource? = null
    private val mediaUploadHelper = WebViewMediaUploadHelper(this)

    private var navigationSource: NavigationSource? = null

    /**
     * Compares the URL strings; when this fragment has no URL and the tab has no URL content, null
     * equals null and the result is true.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return contentUrl == tabConfiguration.urlContent?.url?.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.run {
            contentUrl = getString(KEY_CONTENT_URL)
            position = getInt(KEY_POSITION)
            urlContentTokenFragmentKey = getString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY)
            // API 33 and later use the typed lookup; older versions use the untyped one, where the
            // safe cast turns a value of another type into null.
            navigationSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable(KEY_NAVIGATION_SOURCE, NavigationSource::class.java)
            } else {
                @Suppress("DEPRECATION")
                getParcelable<Parcelable>(KEY_NAVIGATION_SOURCE) as? NavigationSource
            }
            // The stored string is matched against each TokenSource value; an unknown string
            // leaves requestToken null, so no Authorization header is sent.
            requestToken = getString(KEY_REQUEST_TOKEN)?.run {
                UrlContent.TokenSource.values().find { it.value == this }
            }
        }

        // Paired with the removal in onDestroy so the provider does not keep calling a destroyed
        // fragment.
        getLoginStateProvider()?.addLoginStateListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an attached activity there is nothing to build the WebView with, so no view is
        // created.
        val activity = activity ?: return null
        val wrapper = WebViewWrapperFactory.webViewWrapper(activity, null, true).also {
            it.view.webViewClient = object : WebViewClient() {
                // Returning true stops the WebView from loading the URL itself; when no opener is
                // available or it reports NOT_HANDLED, the page navigates in place.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val universalLinkOpener = Provider.universalLinkOpener.value
                    val selectionItemAction = universalLinkOpener?.let { opener ->
                        Log.info("Trying to open URL from URL based section front: $url")
                        opener.tryToOpenUniversalLink(
                            url,
                            navigationSource ?: NavigationSource.UniversalLink,
                            null,
                        ) { }
                    } ?: SelectionItemAction.NOT_HANDLED
                    return (selectionItemAction !== SelectionItemAction.NOT_HANDLED)
                }
            }
            // Allow the WebView to load pages that open multiple windows
            it.view.settings.setSupportMultipleWindows(true)
            it.view.settings.domStorageEnabled = true
            it.view.webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?,
                ): Boolean {
                    // Only windows opened by a user gesture are taken over; others fall back to
                    // the default WebChromeClient behaviour.
                    return if (isUserGesture) {
                        var url = view?.hitTestResult?.extra
                        // Attempt to get URL if extra is null.
                        if (url == null && view != null) {
                            // When the hit test gives no link, the focused node's href is asked
                            // for through a message from the view's handler, and its data is read
                            // under the "url" key.
                            val handler = view.handler
                            val message = handler?.obtainMessage()
                            if (message != null) {
                                view.requestFocusNodeHref(message)
                                url = message.data?.getString("url")
                            }
                        }

                        // A known URL opens through the launcher; otherwise the new window gets a
                        // throwaway WebView that only passes its first navigation to the browser.
                        if (url != null) {
                            CommonIntentLauncher.openUrl(url, activity)
                        } else {
                            openExternalUrlFromNewWebView(requireContext(), resultMsg)
                        }

                        true
                    } else {
                        super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                    }
                }

                override fun onShowFileChooser(
                    view: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    params: FileChooserParams?,
                ): Boolean {
                    // The helper's result is returned as the answer to whether the chooser was
                    // handled.
                    return mediaUploadHelper.showMediaChooserIfSupported(
                        requireContext(),
                        filePathCallback,
                        params,
                    )
                }
            }
            if (Dependencies.INSTANCE.hasGoogleAds) {
                registerWebViewForGoogleAds(it.view)
            }
        }

        webViewWrapper = wrapper

        // Runs only after webViewWrapper is set, because loadUrl reads it inside its coroutine.
        loadUrl()

        return wrapper.view
    }

    override fun onDestroy() {
        super.onDestroy()
        getLoginStateProvider()?.removeLoginStateListener(this)
        // The WebView is kept past onDestroyView and released only here, then cleared so later
        // calls become no-ops.
        webViewWrapper?.dispose()
        webViewWrapper = null
    }

    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        // Reloads so the URL fragment and header pick up the token for the new state.
        loadUrl()
    }

    override fun resetScroll() {
        webViewWrapper?.view?.scrollTo(0, 0)
    }

    /**
     * The token lookups suspend, hence the coroutine. On the first call from onCreateView the view
     * has no URL yet, so it loads directly; after a login change the view already has a URL, so
     * forceReload is used.
     */
    private fun loadUrl() {
        contentUrl?.let { contentUrl ->
            lifecycleScope.launchWithOuterScope {
                val decoratedUrl = decorateUrlIfNeeded(contentUrl)
                val additionalHeaders = calculateAdditionalHeaders()
                val hasLoadedUrl = webViewWrapper?.view?.url != null
                if (hasLoadedUrl) {
                    forceReload(decoratedUrl, additionalHeaders)
                } else {
                    webViewWrapper?.loadUrl(decoratedUrl, additionalHeaders)
                }
            }
        }
    }

    private fun openExternalUrlFromNewWebView(context: Context, resultMsg: Message?) {
        // This WebView is never shown: every non-blank URL it is asked to load goes to the
        // external browser, and returning true stops it loading anything itself.
        val popupWebView = WebView(context)
        popupWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?,
            ): Boolean {
                if (!url.isNullOrBlank()) {
                    CommonIntentLauncher.openUrlInExternalBrowser(url, context)
                }

                return true
            }
        }

        // Without a transport object there is nothing to hand the popup to, so the request is
        // dropped.
        val popupWebViewTransport = (resultMsg?.obj as? WebView.WebViewTransport)
            ?: return

        // Placing the WebView in the transport and sending the message gives it to the opener as
        // the new window.
        popupWebViewTransport.webView = popupWebView
        resultMsg?.sendToTarget()
    }

    private fun forceReload(url: String, additionalHeaders: Map<String, String>) {
        // Loading the blank page first and the target on a later main-looper pass makes the target
        // a fresh navigation, even when the URL has not changed.
        webViewWrapper?.loadUrl("about:blank")

        AndroidVersionUtils.mainLooperHandler().postDelayed(0) {
            webViewWrapper?.loadUrl(url, additionalHeaders)
        }
    }

    // Adds the current login token to the URL fragment when a fragment key has been configured.
    private suspend fun decorateUrlIfNeeded(originalUrl: String): String {
        val token = getLoginStateProvider()?.currentToken()
        val key = urlContentTokenFragmentKey
        if (token == null || key == null) {
            return originalUrl
        }

        // Any existing fragment is replaced: original "page", key "k" and token "abc" give
        // "page#k=abc".
        val uriBuilder = Uri.parse(originalUrl).buildUpon()
        uriBuilder.fragment("$key=$token")

        return uriBuilder.build().toString()
    }

    private fun getLoginStateProvider(): LoginStateProvider? {
        return Provider.async?.loginStateProvider
    }

    private suspend fun calculateAdditionalHeaders(): Map<String, String> {
        // Only whether a TokenSource is set matters here; its value is not used to pick the
        // header.
        if (requestToken == null) {
            return emptyMap()
        }

        val token = getLoginStateProvider()?.currentToken()
        return mapOf("Authorization" to "Bearer $token")
    }

    companion object {
        /**
         * Bundle keys shared by createWebFragment, which writes them, and onCreate, which reads
         * them.
         */
        private const val KEY_CONTENT_URL = "contenturl"
        private const val KEY_POSITION = "position"
        private const val KEY_UPDATE_FRONT_TAB = "updatefronttab"
        private const val KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY = "urlContentTokenFragmentKey"
        private const val KEY_REQUEST_TOKEN = "requestToken"
        private const val KEY_NAVIGATION_SOURCE = "navigationsource"

        /**
         * Creates the fragment with all settings in its arguments so the system can recreate it.
         * Null optional values are not written, apart from the fragment key, which is stored even
         * when null and then reads back as null.
         */
        fun createWebFragment(
            contentUrl: String,
            position: Int,
            navigationSource: NavigationSource? = null,
            updateFrontTab: Boolean? = null,
            urlContentTokenFragmentKey: String? = null,
            requestToken: UrlContent.TokenSource? = null,
        ): WebFragment {
            return WebFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_CONTENT_URL, contentUrl)
                    putInt(KEY_POSITION, position)
                    if (navigationSource != null) {
                        putParcelable(KEY_NAVIGATION_SOURCE, navigationSource)
                    }
                    if (updateFrontTab != null) {
                        putBoolean(KEY_UPDATE_FRONT_TAB, updateFrontTab)
                    }
                    this.putString(KEY_URL_CONTENT_TOKEN_FRAGMENT_KEY, urlContentTokenFragmentKey)
                    if (requestToken != null) {
                        this.putString(KEY_REQUEST_TOKEN, requestToken.value)
                    }
                }
            }
        }
    }
}

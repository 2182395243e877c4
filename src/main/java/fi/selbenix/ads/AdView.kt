/*
 * Shows one ad in a frame layout and tells a listener once when it has loaded. configure reads the
 * ad's native.json and picks the ad type from it and the local index file. It then either loads an
 * MRAID web view wrapper, which reports back through the MraidWebViewWrapper.Listener methods, or
 * adds a native view that counts as loaded at once. The host calls didAppear and didDisappear as
 * the view shows and hides, then dispose, which runs the did-not-appear callbacks if didAppear
 * never came.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows an ad of the [AdManager]: an MRAID ad in a web view, or a native ad (one image page or
 * several pages) described by the ad's `native.json`. A slot ad reports to the ad selector whether
 * it was displayed.
 */
@SuppressLint("ViewConstructor")
class AdView(context: Context) : FrameLayout(context), MraidWebViewWrapper.Listener {

    /**
     * Called on the main thread, at most once per AdView, with the ad given to configure; an
     * unknown ad type or a disposed view never calls it.
     */
    interface Listener {
        fun onAdLoaded(ad: Ad?)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val viewDidAppearCallbacks = mutableListOf<Runnable>()
    private val viewDidNotAppearCallbacks = mutableListOf<Runnable>()
    /**
     * Set by the first didAppear and never reset; dispose reads it to decide whether the
     * did-not-appear callbacks run.
     */
    private var hasAppeared = false
    private var isLoaded = false
    private var ad: Ad? = null
    private var adListener: Listener? = null
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private var nativeView: INativeView? = null

    /**
     * The view is registered with the ad manager for the slot first, then set up exactly as for a
     * plain Ad.
     */
    fun configure(adConfiguration: SlotAdFlight, adListener: Listener?) {
        AdManager.getInstance().registerAdViewWithSlotAd(this, adConfiguration)
        configure(adConfiguration.ad, adListener)
    }

    fun configure(adConfiguration: Ad, adListener: Listener?) {
        this.ad = adConfiguration
        this.adListener = adListener
        val adManager = AdManager.getInstance()
        // Null when native.json is missing or cannot be parsed, so an unparsable file lets adType
        // fall through to MRAID or unknown.
        val nativeConfig = loadNativeConfig(adConfiguration)
        when (adType(adConfiguration, nativeConfig)) {
            Ad.MRAID_AD -> {
                val eventProcessor = adManager.eventProcessor
                eventProcessor.setToastPresenter(RichieMraidEventProcessor.ToastPresenter(context))
                val wrapper = MraidWebViewWrapper(context, eventProcessor, adConfiguration, false)
                wrapper.setListener(this)
                wrapper.url = adConfiguration.localIndexURL
                addView(wrapper.webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                mraidWebViewWrapper = wrapper
                wrapper.load()
            }

            Ad.NATIVE_AD -> {
                // The single-page native view counts as loaded as soon as it is added;
                // showNativeView does not wait for the image layers.
                showNativeView(NativeView(context, adConfiguration, nativeConfig, nativeViewListener, adManager.executor, true).apply {
                    loadImageLayers()
                })
            }

            Ad.NATIVE_MULTI_PAGE_AD -> {
                // nativeConfig is non-null here because adType returns the multi-page type only
                // for a config whose first layer has pages.
                showNativeView(NativeMultiPageView(context, adConfiguration, nativeConfig!!, adManager.executor, nativeViewListener, true))
            }

            else -> {
                // Nothing is added and no loaded callback is posted, so the listener never hears
                // of this ad.
                Log.error("Unknown type of ad '${adConfiguration.identifier}'.")
                adManager.addErrorAnalyticsEvent(
                    JSONArray().put("adview").put("unknown_ad_type"),
                    JSONObject().put(AnalyticsMraidEventProcessor.AD_IDENTIFIER_KEY, adConfiguration.identifier),
                )
            }
        }
    }

    private fun showNativeView(view: View) {
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Kept as INativeView so that dispose can release either native kind.
        nativeView = view as INativeView
        postAdLoaded()
    }

    private fun postAdLoaded() {
        if (isLoaded) {
            return
        }
        isLoaded = true
        // The ad is captured now, so the callback reports the ad that was loaded even if configure
        // later replaces it.
        val loadedAd = ad
        mainHandler.post { adListener?.onAdLoaded(loadedAd) }
    }

    fun addViewDidAppearCallback(callback: Runnable) {
        viewDidAppearCallbacks.add(callback)
    }

    fun addViewDidNotAppearCallback(callback: Runnable) {
        viewDidNotAppearCallbacks.add(callback)
    }

    /**
     * The wrapper hears every appearance, but the appear callbacks run only on the first.
     */
    fun didAppear() {
        mraidWebViewWrapper?.didAppear()
        if (!hasAppeared) {
            hasAppeared = true
            viewDidAppearCallbacks.forEach { it.run() }
        }
    }

    fun didDisappear() {
        mraidWebViewWrapper?.didDisappear()
    }

    /**
     * The callback lists are cleared after running, so a second dispose runs none of them again.
     */
    fun dispose() {
        if (!hasAppeared) {
            viewDidNotAppearCallbacks.forEach { it.run() }
        }
        viewDidAppearCallbacks.clear()
        viewDidNotAppearCallbacks.clear()
        // Drops a pending onAdLoaded post; together with nulling adListener, this keeps a disposed
        // view from reporting loaded.
        mainHandler.removeCallbacksAndMessages(null)
        adListener = null
        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
        nativeView?.dispose()
        nativeView = null
        removeAllViews()
    }

    private val nativeViewListener = object : NativeView.Listener {
        override fun onLinkClicked(url: String) {
            val identifier = ad?.identifier ?: return
            AdManager.getInstance().eventProcessor.postMraidOpenUrl(url, identifier, context)
        }

        override fun onPageChange(newPage: Int) {
            val identifier = ad?.identifier ?: return
            AdManager.getInstance().eventProcessor.postNativePageChange(newPage, identifier)
        }
    }

    // MraidWebViewWrapper.Listener

    override fun onWebViewLoaded(isAdLocal: Boolean) {
        // isAdLocal is ignored; any successful web view load counts as loaded.
        postAdLoaded()
    }

    /**
     * A failed load is only recorded as an error event; isLoaded stays false and the listener is
     * not told.
     */
    override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
        val identifier = ad?.identifier ?: return
        AdManager.getInstance().addErrorAnalyticsEvent(
            JSONArray().put("adview").put("load_failed"),
            JSONObject().put(AnalyticsMraidEventProcessor.AD_IDENTIFIER_KEY, identifier).put("url", failingUrl),
        )
    }

    override fun onSetSwipingEnabled(swipingEnabled: Boolean) {
        // When the ad turns swiping off, the parent is asked not to intercept touches; turning
        // swiping back on lets the parent intercept again.
        parent?.requestDisallowInterceptTouchEvent(!swipingEnabled)
    }

    override fun onClose() {
        // Only hides the view; the web view stays attached until dispose.
        visibility = GONE
    }

    override fun contentInterceptedByClient(urlString: String?): Boolean = false

    override fun onConsoleMessage(message: String?) = Unit

    override fun onEventReceived(command: String?, parameters: String?) = Unit

    override fun onHideCustomView(webView: WebView?) = Unit

    // a link followed in an MRAID ad opens as a native ad's link does
    override fun onLinkClicked(url: String?) {
        url?.let(nativeViewListener::onLinkClicked)
    }

    override fun onOpenSignIn() = Unit

    override fun onProgressChanged(webView: WebView?, newProgress: Int) = Unit

    override fun onSetConsent(json: String) = Unit

    override fun onShowCustomView(webView: WebView?, view: View?, callback: WebChromeClient.CustomViewCallback?) = Unit

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? = null

    override fun skipOverrideUrlLoading(view: View?, url: String?): Boolean = false

    override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean = false

    override fun onPageCommitVisible(view: WebView?, url: String?) = Unit

    private companion object {
        const val NATIVE_CONFIG_FILENAME = "native.json"

        /**
         * A missing file gives null quietly; a read or JSON error is logged and also gives null.
         */
        fun loadNativeConfig(ad: Ad): JSONObject? {
            val file = File(ad.dir, NATIVE_CONFIG_FILENAME)
            if (!file.exists()) {
                return null
            }
            return try {
                JSONObject(Helpers.loadStringFromDisk(file))
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }

        /**
         * Order matters. {"layers":[{"pages":[]}]} gives the multi-page type, any other parsed
         * config such as {"layers":[{}]} gives the single-page type, and the local index file
         * picks MRAID only when there is no config.
         */
        fun adType(ad: Ad, nativeConfig: JSONObject?): Int = when {
            nativeConfig?.optJSONArray("layers")?.optJSONObject(0)?.has("pages") == true -> Ad.NATIVE_MULTI_PAGE_AD
            nativeConfig != null -> Ad.NATIVE_AD
            ad.localIndex.exists() -> Ad.MRAID_AD
            else -> Ad.UNKNOWN_AD
        }
    }
}

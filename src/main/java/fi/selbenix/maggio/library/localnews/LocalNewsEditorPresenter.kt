/*
 * Puts a web view with the tab group's feed selection page over the container and keeps the
 * reader's chosen feed ids through the shared id list manager. openEditorAt picks the page for the
 * screen, drops any earlier web view, records the ids at opening and adds the new web view at
 * once. The page's HTML is read on the file executor and loaded into the web view on the UI thread
 * afterwards. The page then calls back through onSetLocalNewsIds and onClose, and the close tells
 * the weakly held listener whether the ids differ from those at opening.
 */
package fi.selbenix.maggio.library.localnews

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import java.lang.ref.WeakReference

/**
 * Shows the tab group's feed selection page (its "feed_selection_editor_html_asset", or
 * "feed_selection_no_feeds_html_asset" while no feed is chosen) from the asset pack in a web view over [container].
 * The page saves the chosen feeds and closes itself through [LocalNewsEditorJavascriptInterface]; its mraid.js,
 * served by [httpServer], carries the current choice ("richie_local_news_ids").
 */
class LocalNewsEditorPresenter internal constructor(
    private val tabGroupConfig: TabGroupConfig,
    private val httpServer: NewsArticleHttpServer,
    private val container: ViewGroup,
    private val assetPackHtmlProvider: AssetPackHtmlProvider,
) : LocalNewsEditorJavascriptInterface.Listener {

    interface Listener {
        fun onCloseButtonClicked(reloadNews: Boolean)
    }

    private val localNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory
    private val fsExecutor = ExecutorPool.fsExecutor
    private val uiExecutor = ExecutorPool.uiExecutor

    /**
     * Held weakly, so the presenter does not keep its listener alive; once the listener has been
     * collected, onClose reports to no one.
     */
    private var listener: WeakReference<Listener>? = null
    private var webView: WebView? = null
    /**
     * Snapshot taken in openEditorAt for onClose to compare against; list equality is ordered, so
     * [a, b] at opening and [b, a] at closing counts as a change.
     */
    private var idsWhenOpened: List<String> = emptyList()

    fun setListener(listener: Listener) {
        this.listener = WeakReference(listener)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun openEditorAt(screen: Screen) {
        val asset = when (screen) {
            Screen.EDITOR -> tabGroupConfig.feedSelectionEditorHTMLAsset
            // With no separate empty-list page configured, the regular editor page is shown for
            // the empty list too.
            Screen.EMPTY_IDS_LIST -> tabGroupConfig.feedSelectionNoFeedsHTMLAsset ?: tabGroupConfig.feedSelectionEditorHTMLAsset
        }
        if (asset == null) {
            Log.error("No feed selection page for the tab group ${tabGroupConfig.name}")
            return
        }
        val htmlFile = AssetPackHtmlFile.File(asset)

        // Only one editor web view exists at a time: opening again removes and destroys the
        // previous one before the new one is made.
        dispose()
        idsWhenOpened = localNewsFeedIdListManager.ids

        val webView = WebView(container.context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addJavascriptInterface(
                LocalNewsEditorJavascriptInterface(this@LocalNewsEditorPresenter),
                LocalNewsEditorJavascriptInterfaceKt.LOCAL_NEWS_EDITOR_JS_INTERFACE_NAME,
            )
            // Every request of the page goes to the app's URL interceptor; returning null from
            // shouldInterceptRequest lets the web view load the resource itself.
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                    Provider.static.urlInterceptor.interceptRequest(request)
            }
        }
        container.addView(webView)
        container.visibility = View.VISIBLE
        this.webView = webView

        // The base URL is the local HTTP server's port plus the HTML file's folder in the asset
        // pack, so the page's relative links resolve through that server; an unknown folder
        // becomes an empty path.
        val baseUrl = newsArticleHttpUrlFactory.appAsset(
            httpServer.listeningPort,
            assetPackHtmlProvider.relativeAssetParent(htmlFile).orEmpty(),
        )
        // If the file is missing, the error is logged and the already added web view stays blank.
        fsExecutor.execute {
            val html = assetPackHtmlProvider.file(htmlFile)?.let { Helpers.loadStringFromDisk(it) }
            if (html == null) {
                Log.error("Feed selection page $asset is not in the asset pack")
                return@execute
            }
            uiExecutor.execute {
                // The web view may have been replaced or disposed while the file was read, so only
                // the one that is still current gets the HTML.
                if (this.webView === webView) {
                    webView.loadDataWithBaseURL(baseUrl, html, "text/html; charset=UTF-8", "UTF-8", null)
                }
            }
        }
    }

    fun dispose() {
        // Does nothing when no editor is open, so calling it twice is harmless.
        val webView = webView ?: return
        this.webView = null
        container.removeView(webView)
        webView.destroy()
    }

    // LocalNewsEditorJavascriptInterface.Listener

    override fun onSetLocalNewsIds(ids: List<String>) {
        // Stored at once on each message; the editor stays open until the page sends close.
        localNewsFeedIdListManager.ids = ids
    }

    override fun onClose() {
        // Compared before dispose; reloadNews is true only when the saved list differs from the
        // one recorded at opening.
        val reloadNews = localNewsFeedIdListManager.ids != idsWhenOpened
        dispose()
        listener?.get()?.onCloseButtonClicked(reloadNews)
    }
}

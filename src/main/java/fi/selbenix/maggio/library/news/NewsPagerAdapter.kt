/*
 * Supplies the pages of a Swiper: each entry from NewsArticleFragmentArticles becomes either an
 * article web view that loads from the local HTTP server or an AdView built from a prefetched slot
 * flight. Web view holders are pooled: a page removed from the swiper has its holder reset and
 * kept for reuse by the next article page. Ad flights are fetched for a window of pages starting
 * at the current one, driven by handlePage or by the flow given to followCurrentPage. Until
 * setHttpServer is called, article URLs are built with port 0. invalidate drops the live holders
 * and disposes the ad views.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.webview.HorizontalScrollObserver
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.reader.Maggio
import io.reactivex.Single
import fi.selbenix.swiper.Swiper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class NewsPagerAdapter(
    private val context: Context,
    internal val webViewListener: WebViewListener,
    private val dataSetListener: DataSetListener,
    private val iapContext: PaywallIapContext,
    private val fragmentArticles: NewsArticleFragmentArticles,
    private val adManager: AdManager,
    webViewFlag: Boolean,
    accessInformation: Single<String>,
    provider: PaywallInfoProvider? = null,
    paywallListener: PaywallMeterOverlay.Listener? = null,
    private val scope: CoroutineScope
) : Swiper.DataSource {

    companion object {
        /**
         * Tells the ad view at this index that it appeared, then makes the index current and
         * fetches flights from there.
         */
        internal fun handlePage(adapter: NewsPagerAdapter, index: Int) {
            adapter.adViews[index]?.didAppear()
            adapter.updateAdsAfterShowingPageAtIndex(index)
        }
    }

    private val articleWebViewFactory: ArticleWebViewFactory = ArticleWebViewFactory(context, webViewFlag)
    /**
     * Holders currently attached to pages; posted loads run only while their holder is still in
     * this set.
     */
    private val webViewHolders = HashSet<WebViewHolder>()
    /**
     * Holders reset by onDidRemovePage, reused oldest first by createWebView.
     */
    private val recycledWebViewHolders = ArrayList<WebViewHolder>()
    /**
     * One forwarding job per holder, cancelled and replaced when a holder is handed out again, so
     * a reused holder never forwards through two collectors.
     */
    private val horizontalScrollJobs = HashMap<WebViewHolder, Job>()
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    internal val httpEventProcessor = WebViewHttpEventProcessor()
    private val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory

    private var httpServer: NewsArticleHttpServer? = null
    private var dataSourceListener: Swiper.DataSource.Listener? = null

    @SuppressLint("UseSparseArrays")
    private val adFlights = mutableMapOf<Int, SlotAdFlight>()
    @SuppressLint("UseSparseArrays")
    private val adViews = mutableMapOf<Int, AdView>()
    /**
     * Null until a page is shown; updateAds does nothing while it is null.
     */
    private var currentPageIndex: Int? = null
    private var currentPageCollectorJob: Job? = null

    var paywallMeterOverlay: PaywallMeterOverlay? = null
        private set

    init {
        // The overlay exists only when both a provider and a listener are given.
        paywallMeterOverlay = if (provider != null && paywallListener != null) {
            PaywallMeterOverlay(
                context,
                globalKeyValueStore,
                provider,
                paywallListener,
                iapContext,
                accessInformation,
            )
        } else {
            null
        }
    }

    private fun createWebView(publisherId: String): WebViewHolder {
        // A recycled holder is reused with the new publisherId; a new one is built only when the
        // pool is empty.
        val webViewHolder: WebViewHolder = if (recycledWebViewHolders.isNotEmpty()) {
            recycledWebViewHolders.removeAt(0).also {
                it.publisherId = publisherId
            }
        } else {
            articleWebViewFactory.createWebViewWrapper(publisherId)
        }
        // New and recycled holders alike start with a white container and a hidden web view.
        webViewHolder.containerView.setBackgroundColor(Color.WHITE)
        webViewHolder.webView.visibility = View.GONE

        // Forward whether the web view currently allows horizontal scrolling.
        horizontalScrollJobs.remove(webViewHolder)?.cancel()
        (webViewHolder.webView as? HorizontalScrollObserver)?.let { scrollObserver ->
            horizontalScrollJobs[webViewHolder] = scrollObserver.allowHorizontalScroll
                .onEach { webViewListener.onAllowHorizontalScroll(it as Boolean) }
                .launchIn(scope)
        }
        return webViewHolder
    }

    private fun getHolderForView(view: View): WebViewHolder? {
        return webViewHolders.find { webViewHolder ->
            view === webViewHolder.containerView
        }
    }

    /**
     * Posts the article load to the main looper.
     * Ensures that the holder is still valid (might not be the case if the user
     * has scrolled and triggered recycling)
     */
    internal fun loadArticleAfterDelay(webViewHolder: WebViewHolder, identification: NewsArticleIdentification) {
        AndroidVersionUtils.mainLooperHandler().postDelayed(0L) {
            if (webViewHolders.contains(webViewHolder)) {
                // With no server set yet, the URL is built with port 0.
                val articleUrl = newsArticleHttpUrlFactory.articleUrl(
                    httpServer?.listeningPort ?: 0,
                    identification.publisherId,
                    identification.contentHash,
                )
                // The base URL is stored on the holder before the load starts.
                webViewHolder.baseUrl = articleUrl
                webViewHolder.webView.loadUrl(articleUrl)
            }
        }
    }

    internal fun loadLinkAfterDelay(webViewHolder: WebViewHolder, link: String?) {
        // Same zero-delay post and still-attached check as loadArticleAfterDelay; a null link
        // loads nothing.
        AndroidVersionUtils.mainLooperHandler().postDelayed(
            {
                if (webViewHolders.contains(webViewHolder)) {
                    link?.let { url ->
                        webViewHolder.webView.loadUrl(url)
                    }
                }
            },
            0,
        )
    }

    private fun updateAdsAfterShowingPageAtIndex(index: Int) {
        currentPageIndex = index
        updateAds()
    }

    override fun getContentForPage(position: Int, context: Context): View {
        // An out-of-range position logs an error and returns an empty view instead of throwing.
        if (position >= pageCount) {
            Log.error("No article for this position.")
            return View(this.context)
        }
        fragmentArticles.didShowEntryAt(position)

        val entry = fragmentArticles.entries()[position]
        return when (entry) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> {
                val holder = createWebView(
                    publisherId = entry.article.publisherId,
                )
                // The article load runs in a coroutine on the adapter's scope, while the holder is
                // registered for login state and tracked as attached right away.
                scope.launch(block = NewsPagerAdapterGetContentForPageClosure(entry, holder, this))
                getLoginStateProvider()?.addLoginStateListener(holder)
                webViewHolders.add(holder)
                holder.containerView
            }

            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> {
                // An ad page is shown only if updateAds already fetched a flight for this
                // position; otherwise a white placeholder is returned.
                adFlights[position]?.let { flight ->
                    AdView(context).apply {
                        setBackgroundColor(Color.BLACK)
                        configure(flight, null)
                    }.also {
                        adViews[position] = it
                    }
                } ?: run {
                    Log.warn("No flight found for slot ad at $position")
                    View(context).apply {
                        setBackgroundColor(Color.WHITE)
                    }
                }
            }
        }
    }

    private fun getLoginStateProvider(): LoginStateProvider? =
        Provider.async?.loginStateProvider

    override fun getPageCount(): Int = fragmentArticles.entries().size

    fun invalidate() {
        // Login listeners are removed before the set is cleared; recycled holders are left in the
        // pool.
        webViewHolders.forEach { getLoginStateProvider()?.removeLoginStateListener(it) }
        webViewHolders.clear()
        adViews.values.forEach { it.dispose() }
        adViews.clear()
    }

    /**
     * No-op without an overlay; holders without an article are skipped.
     */
    fun modifyViewsIfNeededByPaywall(viewModel: ViewModel) {
        paywallMeterOverlay?.let { overlay ->
            webViewHolders.forEach {
                val article = it.article
                if(article != null){
                    overlay.adjustViewsForPaywall(viewModel, it.containerView, article)
                }
            }
        }
    }

    /**
     * The holder is found by matching publisherId, not position, so the first attached holder with
     * that publisher is returned; ad entries, an empty list and out-of-range positions give null.
     */
    fun mraidWebViewWrapperAtIndex(position: Int): MraidWebViewWrapper? {
        val entries = fragmentArticles.entries()
        if (entries.isEmpty()) return null

        return if (position in entries.indices) {
            val entry = entries[position]
            when (entry) {
                is NewsArticleFragmentArticles.SwiperEntry.Article ->
                    webViewHolders.firstOrNull { it.publisherId == entry.article.publisherId }
                        ?.mraidWebViewWrapper

                is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
            }
        } else {
            null
        }
    }

    override fun onDidRemovePage(view: View, position: Int) {
        // Only views carrying this tag are treated as article containers to recycle; the ad
        // notification below runs for every removed page.
        if (view.tag == 1305937590) {
            getHolderForView(view)?.let {
                webViewHolders.remove(it)
                it.progressBar.visibility = View.INVISIBLE
                it.webView.stopLoading()
                // Loading a blank page drops the old article, and the flag is reset so the reused
                // holder does not count as having loaded its first URL.
                it.webView.loadUrl("about:blank")
                it.initialUrlLoaded = false
                recycledWebViewHolders.add(it)
                getLoginStateProvider()?.removeLoginStateListener(it)
            }
        }
        // Notifies the ad view at this position, if any, that it left the screen.
        adViews[position]?.didDisappear()
    }

    fun setHttpServer(httpServer: NewsArticleHttpServer) {
        // Request recreation of web views, which then load from the new server's port.
        dataSetListener.dataSetUpdated()
        dataSourceListener?.onDataChanged()

        // The overlay receives the same server as the adapter.
        this.httpServer = httpServer
        paywallMeterOverlay?.httpServer = httpServer
    }

    override fun setListener(listener: Swiper.DataSource.Listener?) {
        dataSourceListener = listener
    }

    fun followCurrentPage(flow: SharedFlow<Int?>) {
        // Cancels any earlier collector so only one flow drives the current page.
        currentPageCollectorJob?.cancel()
        currentPageCollectorJob = scope.launch(block = NewsPagerAdapterFollowCurrentPageClosure2(flow, this))
    }

    fun updateAds() {
        // Walks all entries and fetches flights for slot ads from the current page through ten
        // pages ahead. A slot with no available flight is removed and skippedAds grows, shifting
        // later original indices down to match the shortened list. Example: current page 3, slot
        // ads at 5 and 8; if slot 5 gets no flight it is removed, skippedAds becomes 1, and the
        // slot originally at 8 is handled as position 7. Positions that already have a flight are
        // not refetched.
        val pageIndex = currentPageIndex ?: return
        var skippedAds = 0
        fragmentArticles.entries().forEachIndexed { currentIndex, entry ->
            val effectiveIndex = currentIndex - skippedAds
            if (effectiveIndex in pageIndex..pageIndex + 10 && entry is NewsArticleFragmentArticles.SwiperEntry.SlotAd) {
                if (adFlights[effectiveIndex] == null) {
                    adManager.nextFlightForSlot(entry.slotName)?.let { flight ->
                        adFlights[effectiveIndex] = flight
                    } ?: run {
                        fragmentArticles.removeEntry(position = effectiveIndex)
                        skippedAds++
                    }
                }
            }
        }
    }

    /**
     * Notified by setHttpServer so the page views can be recreated.
     */
    interface DataSetListener {
        fun dataSetUpdated()
    }

    /**
     * Callbacks from article web views; onAllowHorizontalScroll is fed by the jobs set up in
     * createWebView.
     */
    interface WebViewListener {
        fun onSetSwipingEnabled(enabled: Boolean)
        fun onShowCustomView(
            view: WebView,
            customView: View,
            callback: WebChromeClient.CustomViewCallback,
        )
        fun onHideCustomView(view: WebView)
        fun onOpenSignIn()
        fun photoGalleryUrlIntercepted(key: String, title: String, url: String?): Boolean
        fun onLinkClicked(url: String, title: String, kind: String?)
        fun onAllowHorizontalScroll(allow: Boolean)
    }
}

/*
 * Builds a swiping article reader from the bundle arguments and keeps it in step with the paywall.
 * onCreate reads the arguments, picks the article sequence (the app config's script when a script
 * URL and a network engine exist, else the passed content after the opened article) and starts the
 * article HTTP server for the fragment's whole life. onCreateView builds the top bar and the
 * swiper; the pager adapter is wired in only once the ad manager arrives. Each page appearance
 * updates the shown index, the shared page flow, analytics and the paywall state, and every
 * paywall state change re-runs that paywall step. The top-level swiperContent gathers the articles
 * of a section front's tabs for the arguments.
 */
package fi.selbenix.maggio.library.news

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.ads.AdManager
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MArticlesTopBarContentBinding
import fi.selbenix.maggio.library.standalone.databinding.MNewsSwiperBinding
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.swiper.Swiper
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Shows articles one page each, swiping to the next: the opened article first, then the articles of its
 * section (or, with the app config's article sequence script, the articles that the script gives).
 * Each page is a web view showing the article HTML served by a [NewsArticleHttpServer] of its own
 * ([NewsPagerAdapter] makes the pages); the top bar goes back and shares the current article, and the paywall
 * meter is shown over and under the articles that it covers.
 *
 * Made by [NewsArticleFragmentFactory], which gives its arguments.
 */
class NewsArticleFragment : Fragment(),
    Swiper.Delegate,
    NewsPagerAdapter.WebViewListener,
    NewsPagerAdapter.DataSetListener,
    PaywallInfoProvider,
    PaywallMeterOverlay.Listener,
    NewsPaywallStateListener {

    /** The feed whose articles are swiped, kept up to date: a section front opened from a link. */
    class DynamicFeedContent(
        private val feedUrl: String,
        private val feedProvider: NewsFeedProviderImpl,
    ) {
        /**
         * Reads the provider's feed at each call, so the result follows the feed's latest load;
         * with no feed yet the articles are empty and the path is null. The feed URL is used as
         * its own tab id.
         */
        fun swiperContent(): ArticleSwiperContent {
            val feed = feedProvider.feed
            return ArticleSwiperContent(
                articles = feed?.articles.orEmpty(),
                contentFilePath = feed?.contentFilePath,
                feedUrlToTabIdMap = mapOf(feedUrl to feedUrl),
            )
        }
    }

    /**
     * View models made through this fragment's default factory get no creation extras, not even
     * the fragment's arguments.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    private val userProfile: UserProfile = Provider.static.userProfile
    private val localeContext = Provider.static.localeContext
    private val disposeBag = CompositeDisposable()
    private val pageViewEventWriter = PageViewAnalyticsEventWriter()
    /**
     * Replay of one lets the pager adapter, wired in later in setUpPager, still receive the index
     * shown before it started collecting.
     */
    private val currentPage = MutableSharedFlow<Int?>(replay = 1)

    /**
     * View-bound references: set in onCreateView or setUpPager and dropped in onDestroyView,
     * because the fragment can outlive its view.
     */
    private var binding: MNewsSwiperBinding? = null
    private var swiperView: ArticleSwiperView? = null
    private var pagerAdapter: NewsPagerAdapter? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var purchaseManager: PurchaseManager? = null
    private var iapContext: PaywallIapContext? = null
    private var meterStrip: PaywallMeterStripView? = null
    /**
     * The full-screen view that a page's web chrome client asked to show, and its callback; at
     * most one is held at a time.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Swiping is enabled only while the article allows it and no horizontal scroll is active
     * inside it; both handlers below recompute this.
     */
    private var swipingAllowedByArticle = true
    private var horizontalScrollInArticle = false
    /**
     * Null until the first page appears; it tells the swipe direction for analytics and which
     * article the share button, paywall and close act on.
     */
    private var shownPageIndex: Int? = null
    /**
     * The full feed article fetched for the shown page; cleared on each page change so gallery
     * taps and link sources never use the previous page's article.
     */
    private var currentFeedArticle: NewsArticleFeedArticle? = null

    /**
     * Set in onCreate before any other use; sequenceSource reads it, so it must be assigned before
     * articles is built.
     */
    private lateinit var content: ArticleSwiperContent
    private lateinit var articles: NewsArticleFragmentArticlesSwiper2
    /**
     * Used when the arguments carry no navigation source.
     */
    private var navigationSource: NavigationSource = NavigationSource.UniversalLink
    private var displayConfiguration: NewsArticlesDisplayConfiguration? = null

    /**
     * Exposed so the share-visibility coroutine can show or hide it; starts hidden.
     */
    internal var shareArticleButton: ImageButton? = null
        private set

    /**
     * Read from the async provider on each access, so it is null until that provider exists.
     */
    internal val newsNetworking: NewsNetworking?
        get() = Provider.async?.newsNetworking

    private val paywall: NewsPaywall?
        get() = Provider.async?.paywall

    /** The section for analytics: the section front the article was opened from. */
    private val section: String
        get() = (navigationSource as? NavigationSource.SectionFront)?.name.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()

        // Missing content gives an empty article list, which leaves only the opened article to
        // show unless the script source supplies more.
        content = arguments.parcelable(ARGUMENT_CONTENT) ?: ArticleSwiperContent(emptyList())
        navigationSource = arguments.parcelable(ARGUMENT_NAVIGATION_SOURCE) ?: NavigationSource.UniversalLink
        displayConfiguration = arguments.parcelable(ARGUMENT_DISPLAY_CONFIGURATION)

        val initialArticle = NewsArticleIdentification(
            arguments.getString(ARGUMENT_PUBLISHER_ID).orEmpty(),
            arguments.getString(ARGUMENT_CONTENT_HASH),
        )
        // The swiper model is built here and not in onCreateView so it survives view recreation;
        // its events are routed to onArticlesEvent.
        articles = NewsArticleFragmentArticlesSwiper2(
            sequenceSource(initialArticle, arguments.getBoolean(ARGUMENT_DISABLE_SWIPER)),
            initialArticle,
            lifecycleScope,
        )
        articles.sendEvent = { event -> onArticlesEvent(event) }

        // One server per fragment, started here and stopped in onDestroy. The assets directory and
        // MRAID file are looked up lazily at each request, so they may become available after
        // start.
        httpServer = NewsArticleHttpServer(
            assetsDir = { Provider.static.assetPackProvider.assetPack?.assetsDir },
            mraidFileProvider = { Provider.async?.newsFeedProviderFactory?.mraidFileProvider?.invoke() },
            executor = Executors.newSingleThreadScheduledExecutor(),
            callbackExecutor = ExecutorPool.cpuExecutor,
        ).also { it.start() }

        // Registered only if the paywall exists at creation; it is removed in onDestroy.
        paywall?.addStateListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MNewsSwiperBinding.inflate(inflater, container, false)
        this.binding = binding

        val topBar = MArticlesTopBarContentBinding.inflate(inflater, binding.mTopBarContainer, true)
        val configuration = displayConfiguration
        val context = requireContext()
        // Colors come from the display configuration in the variant for the current theme; without
        // it the layout's own colors stay.
        configuration?.let {
            binding.root.setBackgroundColor(it.articleBrowserBackgroundColor.colorForCurrentTheme(context))
            topBar.mArticlesTopScrollBarTitle.setTextColor(it.articleBrowserForegroundColor.colorForCurrentTheme(context))
        }
        // The forced back title wins; otherwise the section name, which is empty unless the
        // article came from a section front.
        topBar.mArticlesTopScrollBarTitle.text = requireArguments().getString(ARGUMENT_FORCED_BACK_TITLE) ?: section
        topBar.mArticlesTopScrollBarBackButton.setOnClickListener { close(Gesture.TAP) }
        topBar.mArticlesTopScrollBarCloseButton.text = localeContext.getString(R.string.ui_close_button)
        // The close button appears only for modal presentation; back and close both run the same
        // close path with a tap gesture.
        topBar.mArticlesTopScrollBarCloseButton.visibility =
            if (requireArguments().getBoolean(ARGUMENT_MODAL)) View.VISIBLE else View.GONE
        topBar.mArticlesTopScrollBarCloseButton.setOnClickListener { close(Gesture.TAP) }
        topBar.mArticlesTopScrollBarShareArticleButton.visibility = View.GONE
        topBar.mArticlesTopScrollBarShareArticleButton.setOnClickListener {
            // A tap before any page has appeared does nothing.
            val article = currentArticleIdentification() ?: return@setOnClickListener
            share(article, requireContext())
        }
        shareArticleButton = topBar.mArticlesTopScrollBarShareArticleButton

        val swiperView = ArticleSwiperView(context)
        swiperView.delegate = this
        binding.mArticlesSwiperviewContainer.addView(
            swiperView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        this.swiperView = swiperView

        // The ad manager arrives asynchronously. Comparing with the binding made here skips setup
        // if the view was destroyed (binding nulled) or recreated (new binding) meanwhile.
        Provider.adManager.get { adManager -> if (this.binding === binding) setUpPager(adManager) }

        return binding.root
    }

    private fun setUpPager(adManager: AdManager) {
        // Without an attached activity the pager is never set up and the swiper stays empty.
        val activity = activity ?: return
        val iapContext = PaywallIapContext({ false })
        this.iapContext = iapContext
        // Null when the async provider is not ready; purchases from the overlay then do nothing.
        purchaseManager = Provider.async?.purchaseManagerFactory?.create(activity, iapContext)

        val adapter = NewsPagerAdapter(
            context = activity,
            webViewListener = this,
            dataSetListener = this,
            iapContext = iapContext,
            fragmentArticles = articles,
            adManager = adManager,
            webViewFlag = displayConfiguration?.allowWebViewUserZoom ?: false,
            accessInformation = Single.just("unknown"),
            provider = this,
            paywallListener = this,
            scope = viewLifecycleOwner.lifecycleScope,
        )
        // Purchase errors go to the adapter's meter overlay.
        iapContext.purchaseErrorListener = adapter.paywallMeterOverlay
        pagerAdapter = adapter
        httpServer?.let { adapter.setHttpServer(it) }
        adapter.followCurrentPage(currentPage)
        // Assigned last, after the adapter has the server and the page flow, so the swiper loads
        // pages from a fully wired adapter.
        swiperView?.dataSource = adapter
    }

    override fun onDestroyView() {
        // Only view state is released here; the server, the paywall listener and the subscriptions
        // live until onDestroy.
        pagerAdapter?.invalidate()
        pagerAdapter = null
        swiperView = null
        meterStrip = null
        shareArticleButton = null
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Closes the open page view analytics before the subscriptions are cleared.
        pageViewEventWriter.onClose()
        paywall?.removeStateListener(this)
        httpServer?.stop()
        httpServer = null
        // Disposes the article fetches and paywall view-model subscriptions still running.
        disposeBag.clear()
        super.onDestroy()
    }

    /** The article of the page shown now. */
    internal suspend fun currentArticle(): NewsArticle? {
        // Suspends because the article may have to be built from its feed when it is not in the
        // passed content.
        val identification = currentArticleIdentification() ?: return null
        return articleFor(identification)
    }

    private fun currentArticleIdentification(): NewsArticleIdentification? {
        val index = shownPageIndex ?: return null
        // getOrNull gives null for an index past the entries, e.g. after a page was removed; an
        // entry that is not an article also gives null.
        return articles.entries().getOrNull(index)?.getArticle()?.article
    }

    /**
     * The passed content is searched first; otherwise the article is made from its feed article,
     * and any failure there is logged and gives null.
     */
    private suspend fun articleFor(identification: NewsArticleIdentification): NewsArticle? =
        content.articles.firstOrNull { NewsArticleIdentification(it) == identification }
            ?: try {
                NewsArticleFragmentArticles.SwiperEntry.Article(identification, "").articleFeedArticle().makeArticle()
            } catch (e: Throwable) {
                Log.warn("Could not get the article $identification: $e")
                null
            }

    /**
     * The script source is used only when an app config, a non-blank script URL and a shared
     * network engine all exist; otherwise the passed content is used.
     */
    private fun sequenceSource(initialArticle: NewsArticleIdentification, disableSwiper: Boolean): NewsArticleSequenceSource {
        val appConfig = userProfile.appConfig
        val script = appConfig?.newsConfig?.articlesScriptUrl?.takeIf { it.isNotBlank() }
        val cronetEngine = Provider.sharedCronetEngine.get()
        if (appConfig != null && script != null && cronetEngine != null) {
            // For content [A, B, C] opened at B this is 1; an opened article not in the content
            // gives -1, passed on as null.
            val initialIndex = content.articles.indexOfFirst { NewsArticleIdentification(it) == initialArticle }
            return NewsArticleSequenceJavaScriptSource(
                asjs = script,
                config = appConfig,
                javaScriptRuntimeWrapper = JavaScriptRuntimeWrapper(appConfig, cronetEngine),
                navigationSource = navigationSource,
                publisherId = initialArticle.publisherId,
                contentHash = initialArticle.contentHash,
                sectionFeedUrl = requireArguments().getString(ARGUMENT_SOURCE_FEED_URL),
                sectionFeedJsonPath = content.contentFilePath,
                sectionFeedArticleIndex = initialIndex.takeIf { it >= 0 },
                analyticsContext = Provider.async?.newsArticleAnalyticsDataAggregator?.analyticsContextJson()
                    ?.filterValues { it != null }?.mapValues { it.value!! }
                    ?: emptyMap(),
                scope = lifecycleScope,
                shouldDisableSwiper = disableSwiper,
            )
        }
        // With swiping disabled the list is empty, so nothing follows the opened article.
        return ContentSequenceSource(if (disableSwiper) emptyList() else content.articles, initialArticle)
    }

    /** The content's articles that follow the opened one, in one batch. */
    private class ContentSequenceSource(
        private val articles: List<NewsArticle>,
        private val initialArticle: NewsArticleIdentification,
    ) : NewsArticleSequenceSource {
        /**
         * Set after the first batch so each later call returns an empty list, ending the sequence.
         */
        private var given = false

        override suspend fun nextBatch(): List<NewsArticleSequenceMember> {
            if (given) return emptyList()
            given = true
            // Example: articles [A, B, C, D] opened at B give index 1, so [C, D] follow; an opened
            // article not found gives -1 and all four follow.
            val initialIndex = articles.indexOfFirst { NewsArticleIdentification(it) == initialArticle }
            return articles.drop(initialIndex + 1)
                .filter { it.externalBrowserUrl == null }
                .map { NewsArticleSequenceMember(it.publisherId, it.contentHash, it.sectionTitle, null) }
        }
    }

    /**
     * Removed entries remove their swiper page; added entries need no swiper call here.
     */
    private fun onArticlesEvent(event: NewsArticleFragmentArticles.Event) {
        when (event) {
            is NewsArticleFragmentArticles.Event.EntriesAdded -> Unit
            is NewsArticleFragmentArticles.Event.EntryRemoved -> swiperView?.removePage(event.index)
            NewsArticleFragmentArticles.Event.StateUpdated -> swiperView?.insertPage(Swiper.INVALID_INDEX)
        }
    }

    /**
     * The close analytics run in a coroutine while the fragment is popped at once, with paywall
     * counters defaulting to 0 when no paywall exists.
     */
    private fun close(gesture: Gesture) {
        lifecycleScope.launch {
            currentArticle()?.let { article ->
                val paywall = paywall
                onArticlesViewClosed(
                    article,
                    navigationSource,
                    gesture,
                    section,
                    paywall?.getNumberOfRemainingFreeArticles() ?: 0,
                    paywall?.numberOfUsedFreeArticles ?: 0,
                    paywall?.numberOfFreeArticlesForPeriod ?: 0,
                    paywall?.paymeterConsumedByArticle(article) ?: false,
                )
            }
        }
        Provider.fragmentPresenter.last { it?.popFragment() }
    }

    // Swiper.Delegate

    override fun onPageDidAppear(pageIndex: Int) {
        // First appearance counts as no gesture; a higher index than before is a left swipe,
        // anything else, e.g. 4 then 3, a right swipe.
        val gesture = when (val previous = shownPageIndex) {
            null -> Gesture.NONE
            else -> if (pageIndex > previous) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
        }
        shownPageIndex = pageIndex
        currentPage.tryEmit(pageIndex)

        // Share button visibility is recomputed for the new page.
        lifecycleScope.launch(block = NewsArticleFragmentUpdateShareButtonVisibilityClosure(this))
        lifecycleScope.launch {
            val article = currentArticle() ?: return@launch
            // Fetches the full feed article used by gallery interception and link sources; the
            // fetch is disposed in onDestroy.
            currentFeedArticle = null
            newsNetworking?.articleFeedArticle(article)
                ?.subscribeBy({ Log.warn("Failed to fetch article for $article: $it") }) { currentFeedArticle = it.article }
                ?.disposeIn(disposeBag)

            val paywall = paywall
            // Page view analytics with the paywall counters, each 0 when no paywall exists, logged
            // before the paywall state is applied.
            pageViewEventWriter.onNavigatedToPage(
                article,
                navigationSource,
                gesture,
                section,
                paywall?.getNumberOfRemainingFreeArticles() ?: 0,
                paywall?.numberOfUsedFreeArticles ?: 0,
                paywall?.numberOfFreeArticlesForPeriod ?: 0,
                paywall?.paymeterConsumedByArticle(article) ?: false,
            )
            updatePaywall(article)
        }
    }

    override fun onPageDidDisappear(pageIndex: Int) = Unit

    override fun onPan(fractional: Float, firstIndex: Int, secondIndex: Int) = Unit

    // Paywall

    private fun updatePaywall(article: NewsArticle) {
        // A new provider each call, so it reads the paywall present at that moment.
        val viewModelProvider = ViewModelProvider(paywall, Provider.static.assetPackHtmlProvider, localeContext)
        viewModelProvider.viewModel(article)
            .subscribeBy({ Log.warn("No paywall state for $article: $it") }) { viewModel ->
                if (viewModel.state == ViewModel.State.METER_OVERLAY &&
                    paywall?.meter?.meterConfig?.autoConsumeMeteredAccessOnArticleAppear == true
                ) {
                    // the meter is used without asking: the paywall's state change shows the article with the strip
                    requestMeteredAccessToArticle(article)
                    // Skips showing anything now; the state change callback runs updatePaywall
                    // again.
                    return@subscribeBy
                }
                // The adapter adjusts the page views first, then the strip is placed.
                pagerAdapter?.modifyViewsIfNeededByPaywall(viewModel)
                showMeterStrip(viewModel)
                when (viewModel.state) {
                    // The IAP paywall view opens only when the view model has a paywall file.
                    ViewModel.State.PAYWALL -> viewModel.paywallFile?.let {
                        Provider.navigationCoordinator.value?.showIapPaywallView(emptyMap())
                    }
                    ViewModel.State.METER_OVERLAY -> pageViewEventWriter.onNavigatedToPageWithOverlay(article)
                    else -> Unit
                }
            }
            .disposeIn(disposeBag)
    }

    private fun showMeterStrip(viewModel: ViewModel) {
        val container = binding?.articleContentContainer ?: return
        // Any earlier strip is always removed first, so a state without strip text, or outside the
        // strip and overlay states, leaves none.
        meterStrip?.let { container.removeView(it) }
        meterStrip = null
        val text = viewModel.meterStripText ?: return
        if (viewModel.state != ViewModel.State.METER_STRIP && viewModel.state != ViewModel.State.METER_OVERLAY) return

        val context = container.context
        val configuration = displayConfiguration
        // Colors default to 0 without a display configuration.
        val strip = PaywallMeterStripView(
            context,
            configuration?.paymeterBackgroundColor?.colorForCurrentTheme(context) ?: 0,
            configuration?.paymeterTextColor?.colorForCurrentTheme(context) ?: 0,
        )
        strip.text = text
        strip.getAccessText = viewModel.meterStripGetAccessText
        strip.setOnGetAccessClickListener {
            // The access button runs its coroutine and also opens the IAP paywall view.
            lifecycleScope.launch(block = NewsArticleFragmentOnCreateViewClosure2x1(this))
            Provider.navigationCoordinator.value?.showIapPaywallView(emptyMap())
        }
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Full width and pinned to the bottom; the RelativeLayout rule needs the container to be a
        // RelativeLayout.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        container.addView(strip, layoutParams)
        meterStrip = strip
    }

    /**
     * Also reached from updatePaywall when the meter is auto-consumed.
     */
    override fun requestMeteredAccessToArticle(article: NewsArticle) {
        paywall?.requestMeteredAccessToArticle(article)
    }

    /**
     * Any paywall change re-evaluates the shown article; the passed paywall is not used, the
     * provider's paywall is.
     */
    override fun newsPaywallDidChangeState(paywall: NewsPaywall) {
        lifecycleScope.launch {
            currentArticle()?.let { updatePaywall(it) }
        }
    }

    // PaywallMeterOverlay.Listener

    private fun articleContext(): ArticleContext? =
        currentArticleIdentification()?.let { ArticleContext(it, navigationSource) }

    override fun onPaywallMeterSignIn(subscriptionInfo: Map<String, String>?) {
        // Sign-in and register carry the shown article's context, null when no page has appeared;
        // subscribe does not.
        Provider.navigationCoordinator.value?.showModalSignInView(subscriptionInfo.orEmpty(), articleContext())
    }

    override fun onPaywallMeterSubscribe(subscriptionInfo: Map<String, String>?) {
        Provider.navigationCoordinator.value?.showIapPaywallView(subscriptionInfo.orEmpty())
    }

    override fun onPaywallMeterRegister(subscriptionInfo: Map<String, String>?) {
        Provider.navigationCoordinator.value?.showModalRegisterUserView(subscriptionInfo.orEmpty(), articleContext())
    }

    /**
     * Starts a purchase only when the product is known to the IAP context and a purchase manager
     * exists; otherwise nothing happens.
     */
    override fun onPaywallOverlayStartPurchase(productIdentifier: String) {
        iapContext?.productForIdentifier(productIdentifier)?.let { product ->
            purchaseManager?.purchaseWithSubscriptionUpgradeCheck(product)
        }
    }

    // NewsPagerAdapter.DataSetListener

    override fun dataSetUpdated() {
        swiperView?.reloadData()
    }

    // NewsPagerAdapter.WebViewListener

    override fun onSetSwipingEnabled(enabled: Boolean) {
        swipingAllowedByArticle = enabled
        // Example: the article allows swiping but a horizontal scroll is active, so swiping stays
        // off until the scroll ends.
        swiperView?.isSwipingEnabled = swipingAllowedByArticle && !horizontalScrollInArticle
    }

    override fun onAllowHorizontalScroll(allow: Boolean) {
        horizontalScrollInArticle = allow
        swiperView?.isSwipingEnabled = swipingAllowedByArticle && !horizontalScrollInArticle
    }

    /**
     * Without a view the request is ignored. A previous custom view is removed and its callback
     * told it was hidden before the new one is shown.
     */
    override fun onShowCustomView(view: WebView, customView: View, callback: WebChromeClient.CustomViewCallback) {
        val overlay = binding?.mOverlayContainer ?: return
        this.customView?.let { overlay.removeView(it) }
        this.customViewCallback?.onCustomViewHidden()
        overlay.addView(customView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        overlay.visibility = View.VISIBLE
        this.customView = customView
        this.customViewCallback = callback
    }

    /**
     * The web view asked for the hide, so its callback is not called; both references are dropped.
     */
    override fun onHideCustomView(view: WebView) {
        val overlay = binding?.mOverlayContainer ?: return
        customView?.let { overlay.removeView(it) }
        overlay.visibility = View.GONE
        customView = null
        customViewCallback = null
    }

    override fun onOpenSignIn() {
        Provider.navigationCoordinator.value?.showModalSignInView(emptyMap(), articleContext())
    }

    /**
     * Handled only when the fetched feed article is the one named by the title. The key is matched
     * as given and as a local name: "/img/a.jpg?w=100" becomes "img/a.jpg". The gallery opens at
     * its first matching photo; false when nothing matches.
     */
    override fun photoGalleryUrlIntercepted(key: String, title: String, url: String?): Boolean {
        val feedArticle = currentFeedArticle?.takeIf { it.publisherId == title } ?: return false
        val localName = key.substringBefore('?').removePrefix("/")
        val gallery = feedArticle.photoGalleries?.firstOrNull { photos -> photos.any { it.matchesUrl(key) || it.matchesUrl(localName) } }
            ?: return false
        val fragment = PhotoGalleryFragment.newInstance(
            ArrayList(gallery),
            gallery.indexOfFirst { it.matchesUrl(key) || it.matchesUrl(localName) },
            feedArticle,
            section,
            navigationSource.stringRepresentation(),
        )
        Provider.fragmentPresenter.last { it?.presentFragmentAsOverlay(fragment, "PhotoGalleryFragment") }
        return true
    }

    override fun onLinkClicked(url: String, title: String, kind: String?) {
        val articleId = NewsArticleIdentification(title, kind)
        // The universal link opener gets the shown feed article's title as the source; errors are
        // only logged.
        val action = Provider.universalLinkOpener.value?.tryToOpenUniversalLink(
            url,
            NavigationSource.Article(currentFeedArticle?.title),
            articleId,
        ) { error -> Log.warn("Could not open $url: $error") }
        // When no opener exists or it does not handle the link, the URL is opened outside the app.
        if (action == null || action == SelectionItemAction.NOT_HANDLED) {
            context?.let { CommonIntentLauncher.openUrl(url, it) }
        }
    }

    /**
     * These keys must stay equal to those the arguments bundle is filled with.
     */
    companion object {
        private const val ARGUMENT_PUBLISHER_ID = "source_article_publisher_id"
        private const val ARGUMENT_CONTENT_HASH = "source_article_content_hash"
        private const val ARGUMENT_DISABLE_SWIPER = "should_disable_swiper"
        private const val ARGUMENT_SOURCE_FEED_URL = "source_feed_url"
        private const val ARGUMENT_DISPLAY_CONFIGURATION = "news_display_configuration"
        private const val ARGUMENT_NAVIGATION_SOURCE = "navigation_source"
        private const val ARGUMENT_MODAL = "modal"
        private const val ARGUMENT_FORCED_BACK_TITLE = "forced_back_title"
        private const val ARGUMENT_CONTENT = "content"

        /**
         * API 33 and later use the typed lookup; earlier versions use the untyped one and a safe
         * cast, so a value of another type gives null.
         */
        private inline fun <reified T : Parcelable> Bundle.parcelable(key: String): T? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable(key, T::class.java)
            } else {
                @Suppress("DEPRECATION")
                getParcelable(key) as? T
            }
    }
}

/**
 * The articles to swipe when an article is opened from a section front: those of the tabs of its tab group
 * (or of its own section when it has no group), one section after another; only the article itself when
 * swiping is off.
 */
internal fun swiperContent(
    userProfile: UserProfile,
    groupId: String?,
    sourceFeedUrl: String?,
    swipeDisabled: Boolean,
    articleId: NewsArticleIdentification,
): ArticleSwiperContent {
    // Without the async feed factory the content is empty.
    val factory = Provider.async?.newsFeedProviderFactory ?: return ArticleSwiperContent(emptyList())
    // Null when groupId is null or names no tab group; the article's own section is then used.
    val groupTabIds = userProfile.appConfig?.tabGroups?.firstOrNull { it.name == groupId }?.tabs

    val articles = mutableListOf<NewsArticle>()
    val sections = mutableListOf<TocViewEntry>()
    val feedUrlToTabIdMap = mutableMapOf<String, String>()
    var contentFilePath: String? = null

    for (tab in userProfile.getTabConfigurationsFilteredWithTabGroups().orEmpty()) {
        val feedConfig = tab.newsFeedConfig ?: continue
        val provider = factory.getNewsFeedProvider(feedConfig)
        // With a group, tabs outside it are skipped; without one, only the tab whose feed URL is
        // the source feed stays. Example: group tabs [t1, t3] among t1, t2, t3 keep t1 and t3.
        if (groupTabIds?.contains(tab.identifier) == false || (groupTabIds == null && provider.url != sourceFeedUrl)) {
            continue
        }
        // A tab whose feed is not loaded yet adds no section.
        val feed = provider.feed ?: continue
        if (provider.url == sourceFeedUrl) {
            // The content file path comes only from the source feed.
            contentFilePath = feed.contentFilePath
        }
        // The section starts at the current article count: a first tab with 10 articles puts the
        // second section's start at 10.
        sections.add(TocViewEntry(tab.name.orEmpty(), 0, articles.size))
        // Only article items of the visible items are swiped.
        articles.addAll(feed.visibleItems.orEmpty().filterIsInstance<NewsArticle>())
        feedUrlToTabIdMap[provider.url] = tab.identifier
    }

    // With swiping disabled only the opened article stays, or none when it is not in the loaded
    // feeds.
    return ArticleSwiperContent(
        if (swipeDisabled) articles.filter { NewsArticleIdentification(it) == articleId } else articles,
        sections,
        contentFilePath,
        feedUrlToTabIdMap,
    )
}

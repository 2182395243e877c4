/*
 * Turns a news feed into a vertical list of horizontally scrollable rows, and handles taps,
 * refresh, ads and visible-item reporting for that list. Display info, the latest feed and update
 * parameters are combined into one source record and handed to the feed styling controller's load.
 * That controller's layoutOutput flow returns positioned items, which drive reload: row frames are
 * rebuilt and a row scroller is attached for each row near the viewport. Row scrollers are pooled
 * and recycled as rows scroll out of range. A sticky item, if any, is shown by a nested instance
 * of this class running in stickyOnly mode. Visible articles are published after scrolling
 * settles.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiHelpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.allLetTuple
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.MutableLayoutPoint
import fi.selbenix.maggio.library.n3k.SDKBlueConic
import fi.selbenix.maggio.library.n3k.SDKIntegrations
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.Sticky
import fi.selbenix.maggio.library.n3k.UserIsSignedInProvider
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.lang.ref.WeakReference
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Acts as the row scrollers' delegate, the swipe-refresh listener and the container visibility
 * listener. With stickyOnly set, it looks up none of its child views, so scrollView, progressBar
 * and the containers stay null and only row 0 counts as visible.
 */
@SuppressLint("ClickableViewAccessibility,ViewConstructor")
internal class News3000ListController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private var section: String,
    private val groupId: String?,
    private val id: String,
    view: View,
    private var contentView: TouchInterceptorFrameLayout?,
    private val feedUrl: String?,
    private val feedProvider: NewsFeedProviderImpl? = null,
    private val dynamicContent: Boolean = false,
    private val forcedBackTitle: String? = null,
    private val precacheImages: Boolean = true,
    private val articleOpener: ((NewsArticle) -> Unit)? = null,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
    private val stickyOnly: Boolean = false,
    private val scope: CoroutineScope
) : SwipeRefreshLayout.OnRefreshListener, News3000RowScrollViewController.News3000RowScrollViewControllerDelegate, ContainerVisibilityListener {
    // LayoutPassSpecification
    data class LayoutPassSpecification(val displayInfo: DisplayInfo, val feed: NewsFeed, val layoutSpec: LayoutSpecification?, val updateParameters: UpdateParameters)

    /**
     * The private constructor allows only three combinations: none, force, or force with ad
     * invalidation. invalidateAds never comes without force.
     */
    class UpdateParameters private constructor(val force: Boolean, val invalidateAds: Boolean) {
        companion object {
            fun makeNone() = UpdateParameters(false, false)
            fun makeForce() = UpdateParameters(true, false)
            fun makeInvalidateAds() = UpdateParameters(true, true)
        }
    }

    /**
     * Flattened input for one layout pass. It is built only when a layout specification is
     * available, so news3000Config is never null here.
     */
    data class N3KSourceData(
        val rect: LayoutRect,
        val density: Double,
        val textScale: Double,
        val feed: NewsFeed,
        val news3000Config: LayoutSpecification,
        val updateParams: UpdateParameters
    )

    /**
     * rect is in dp, taken from the configuration's screenWidthDp and screenHeightDp, while
     * screenSize is in pixels. For example, 360x640 dp at density 3.0 gives screenSize 1080x1920.
     */
    data class DisplayInfo(
        val rect: LayoutRect,
        val density: Double,
        val textScale: Double,
        val screenSize: Size,
    )

    /**
     * Last distinct non-null feed received. onFeedUpdated uses it to skip repeats, and
     * updateStickyView hands it to a new sticky child.
     */
    private var feed: NewsFeed? = null
    /**
     * Input of the most recent load call, stored even when load returns early, so loadCurrent can
     * replay it with force.
     */
    private var sourceData: N3KSourceData? = null

    /**
     * Set only in non-sticky mode, from each layout output. updateStickyView reads it.
     */
    private var stickyItem: ListPositionedItem? = null
    /**
     * Nested controller created with stickyOnly = true. It shows the sticky item inside
     * stickyViewContainer.
     */
    private var stickyListController: News3000ListController? = null

    /**
     * Nulled in onDestroyView. The setter is private, but updateStickyView also clears it on a
     * sticky child because both are instances of this class.
     */
    var view: View? = view
        private set

    private val externalUrlOpenPublisher = PublishSubject.create<URL>()
    private val requestFeedRefreshPublisher = PublishSubject.create<Unit>()

    val externalUrlOpenObservable: Observable<URL>
        get() = externalUrlOpenPublisher

    val requestFeedRefreshObservable: Observable<Unit>
        get() = requestFeedRefreshPublisher

    /**
     * Emissions for the display-info and feed subjects are posted here, so combineLatest and
     * flatMapMaybe start off the main thread until observeOn moves them to the UI scheduler.
     */
    private val cpuPoolExecutor = ExecutorPool.cpuPoolExecutor
    /**
     * Only rows now attached are keyed here, by row index. unusedRowViewControllers holds detached
     * controllers waiting for reuse.
     */
    private val rowViewControllers = mutableMapOf<Int, News3000RowScrollViewController>()
    private val unusedRowViewControllers = mutableListOf<News3000RowScrollViewController>()

    private val disposeBag = CompositeDisposable()
    private val displayInfoPublishSubject = PublishSubject.create<DisplayInfo>()
    private val newsFeedPublishSubject = PublishSubject.create<NewsFeed>()
    private val updatePublishSubject = PublishSubject.create<UpdateParameters>()
    /**
     * Main-thread handler used to delay image caching by two seconds after each image set arrives.
     */
    private val delayHandler = Handler(Looper.getMainLooper())

    private val assetPackHolder = Provider.static.assetPackProvider

    /**
     * Rows of positioned items from the last layout output. frames holds each row's item frames,
     * and rowFrames holds one bounding rect per row, all with the same row indexing.
     */
    private var positionedItems = listOf<List<ListPositionedItem>>()
    private var frames = listOf<List<LayoutRect>>()
    private var rowFrames = listOf<LayoutRect>()

    /**
     * combineLatest emits nothing until each of the three subjects has emitted once. After that,
     * any new value starts a pass with the latest values of the other two. The layout spec is read
     * at combination time.
     */
    private val combinedNewsObservable = Observable.combineLatest(
        displayInfoPublishSubject,
        newsFeedPublishSubject,
        updatePublishSubject
    ) { displayInfo, feed, updateParams ->
        LayoutPassSpecification(displayInfo, feed, getLayoutSpec(), updateParams)
    }.flatMapMaybe { info ->
        val spec = info.layoutSpec ?: return@flatMapMaybe Maybe.never()
        // A null layout spec maps to Maybe.never(), which drops that pass without ending the
        // stream.
        Maybe.just(
            N3KSourceData(
                info.displayInfo.rect,
                info.displayInfo.density,
                info.displayInfo.textScale,
                info.feed,
                spec,
                info.updateParameters
            )
        )
    }

    // Some viewport and content placement variables
    private val rowFrame = Rect()

    /**
     * Passed with screenSize to the image URL maker.
     */
    private val screenScale = Helpers.getDisplayDpiScaleCeiled(activity)
    private val localeContext = Provider.static.localeContext

    /**
     * Raw visible-row sets. They feed the debounced pipeline built in init, which publishes
     * visible indexes and articles.
     */
    private val visibleIndexesOnScrollingChangedPublisher = PublishSubject.create<Set<Int>>()
    private val visibleNewsArticlesPublisher = PublishSubject.create<Collection<NewsArticle>>()
    private val visibleNewsIndexPublisher = PublishSubject.create<Set<NewsListIndex>>()

    private var scrollView: NestedScrollView? = null
    private var progressBar: ProgressBar? = null
    private var loadingFailedView: TextView? = null
    private var newsListContainer: SwipeRefreshLayout? = null
    private var stickyViewContainer: FrameLayout? = null

    private val urlMaker: News3000ImageURLMaker
    private var imageCacher: News3000ImageCacher? = null
    private var layoutViewProvider: News3000LayoutViewProvider? = null

    /**
     * Order matters here. urlMaker must exist before layoutViewProvider is built. setNewViewInfo
     * runs before the first display info is published. The first update parameters are queued
     * last.
     */
    init {
        if (!stickyOnly) {
            scrollView = view.findViewById(R.id.m_n3k_content_scroll_view)
            progressBar = view.findViewById(R.id.m_news_progressbar)
            loadingFailedView = view.findViewById(R.id.m_news_loading_failed)
            newsListContainer = view.findViewById(R.id.m_news_list_refresh_container)
            stickyViewContainer = view.findViewById(R.id.m_sticky_view_container)
        }

        // view is the non-null constructor argument at this point, so the view!! inside
        // displayInfo cannot fail here.
        val displayInfo = displayInfo(view.resources.configuration)

        getFeedStylingController()?.adStorage = bannerAdViewProvider?.bannerAdViews

        urlMaker = News3000ImageURLMaker(screenSize = displayInfo.screenSize, screenScale = screenScale)

        // Without precaching, imageCacher stays null and the delayed cacheImages calls do nothing.
        if (precacheImages) {
            imageCacher = News3000ImageCacher(urlMaker) { PicassoCacheWarmer.precacheImages(it.toList()) }
        }

        // All layout wiring depends on a styling controller existing for this id. Without one,
        // layoutViewProvider stays null, and the delegate methods return null, empty or false.
        getFeedStylingController()?.let {
            layoutViewProvider = layoutViewProvider(it)

            // A change in saved articles forces a relayout so that item views can reflect it.
            it.driverFactory.savedArticles.currentArticles
                .distinctUntilChanged()
                .subscribeBy { updatePublishSubject.onNext(UpdateParameters.makeForce()) }
                .disposeIn(disposeBag)
            // Each emitted image set is cached two seconds later on the main thread. Earlier posts
            // are not cancelled.
            it.imagesObservable
                .subscribeBy { images ->
                    delayHandler.postDelayed({ imageCacher?.cacheImages(images) }, 2000)
                }
                .disposeIn(disposeBag)
            // When layout is skipped, the loading state is still cleared by a loaded view model
            // for the current feed.
            it.skipLayoutObservable
                .subscribeBy { setViewModel(ViewModel.newLoadedViewModel(feed)) }
                .disposeIn(disposeBag)

            // Collected in scope, not in disposeBag, so onDestroyView's clear does not stop it.
            it.layoutOutput
                .onEach { output ->
                    positionedItems = if (stickyOnly) {
                        // In sticky mode the layout is a single row holding only the sticky item,
                        // or no rows if there is none.
                        output.stickyItem?.let { item -> listOf(listOf(item)) } ?: emptyList()
                    } else {
                        // The sticky item is kept aside here. It is shown by the child controller
                        // and is not added to the rows.
                        stickyItem = output.stickyItem
                        output.positionedItems
                    }
                    output.backgroundColor?.let { setBackgroundColor(it.colorForCurrentTheme(contentView?.context)) }
                    layoutViewProvider?.updateWithLayoutOutput(output)
                    // Rebuilds rows, the sticky view and visible indexes from the new positioned
                    // items.
                    reload()
                }
                .launchIn(scope)

            // Reload the current data whenever the latest layout output emits
            it.layoutOutput
                .transformLatest(News3000ListController_initLambdaInlinedFlatMapLatestClosure11x1())
                .onEach { loadCurrent() }
                .launchIn(scope)
        }

        // The default background is applied first. A background colour from a layout output
        // replaces it later.
        contentView?.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(contentView?.context))

        // Diffs the rows now near the viewport against the attached ones. For example, with
        // {0,1,2} attached and [1,2,3] visible, row 0 is recycled and row 3 displayed.
        scrollView?.setOnScrollChangeListener { _, _, _, _, _ ->
            val visibleRows = getVisibleRows()

            val rowsToRecycle = LinkedHashSet(rowViewControllers.keys)
            rowsToRecycle.removeAll(visibleRows)

            val rowsToDisplay = LinkedHashSet(visibleRows)
            rowsToDisplay.removeAll(rowViewControllers.keys)

            // Recycling runs before displaying, so freed controllers are back in the pool for
            // dequeueRowScroller to reuse.
            recycleRowScrollers(rowsToRecycle)
            rowsToDisplay.forEach { displayRowScroller(it) }

            // Visible indexes are republished only when the set of attached rows changed, not on
            // every scroll pixel.
            if (rowsToRecycle.isNotEmpty() || rowsToDisplay.isNotEmpty()) {
                postVisibleIndexesAfterVisibleRowsChanged()
            }
        }

        newsListContainer?.setOnRefreshListener(this)
        contentView?.isClickable = true
        // tapHandler returns true exactly when tapAction reports the tap as handled.
        contentView?.tapHandler = { tapAction(it) != SelectionItemAction.NOT_HANDLED }
        // Before the scroll view is measured, the visible rectangle has zero height and matches no
        // row. Reloading once the old right or bottom edge was zero fills the rows after the first
        // real layout.
        scrollView?.addOnLayoutChangeListener { _, _, _, _, _, _, _, oldRight, oldBottom ->
            if (oldRight == 0 || oldBottom == 0) {
                reloadItems()
            }
        }

        // Passes run on the UI scheduler, and only when the layout configuration is enabled.
        combinedNewsObservable
            .observeOn(UiScheduler.scheduler)
            .subscribeBy { data ->
                if (data.news3000Config.enable) {
                    // A section that starts with "http" is replaced by the feed's section name, if
                    // the feed has one. Other section values are left as they are.
                    if (section.startsWith("http")) {
                        section = data.feed.section?.name ?: section
                    }

                    load(data)
                }
            }
            .disposeIn(disposeBag)

        getFeedStylingController()?.setNewViewInfo(ViewInfo(colorMode(view.context), displayInfo.density, displayInfo.rect))
        // Published through the executor, like feed emissions. onConfigurationChanged publishes
        // directly on the calling thread.
        cpuPoolExecutor.execute { displayInfoPublishSubject.onNext(displayInfo) }

        // Waits for 300 ms without new row sets, skips repeats, expands rows into item indexes,
        // publishes those, then maps them to articles.
        visibleIndexesOnScrollingChangedPublisher
            .debounce(300, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .map { visibleIndexesOnRows(it) }
            .doOnNext { visibleNewsIndexPublisher.onNext(it) }
            .map { articlesForIndexes(it) }
            .subscribe(visibleNewsArticlesPublisher)

        // combineLatest keeps only the latest update parameters. The makeNone posted below
        // replaces this value on a later loop pass, so only a pass combined before then sees
        // invalidateAds.
        updatePublishSubject.onNext(UpdateParameters.makeInvalidateAds())

        // Invalidate ads only for the first layout pass, then fall back to plain updates.
        AndroidVersionUtils.currentLooperHandler().postDelayed(0L) {
            updatePublishSubject.onNext(UpdateParameters.makeNone())
        }

        // Uses the locale context's string, not the activity resources.
        loadingFailedView?.text = localeContext.getString(R.string.ui_news_loading_failed_text)
    }

    // News3000RowScrollViewControllerDelegate

    override fun viewAt(index: Int, rowViewController: News3000RowScrollViewController): NewsItemView? {
        // Combines the row controller's rowIndex with the item index into a NewsListIndex for the
        // view provider.
        return layoutViewProvider?.viewAt(NewsListIndex(rowViewController.rowIndex, index), this)
    }

    override fun releaseView(view: NewsItemView, rowViewController: News3000RowScrollViewController) {
        layoutViewProvider?.releaseView(view, this)
    }

    override fun itemFrames(rowViewController: News3000RowScrollViewController): List<LayoutRect> {
        // Indexes frames directly. rowIndex must be a row from the latest reloadItems, or this
        // throws.
        return frames[rowViewController.rowIndex]
    }

    override fun scrollableBackground(rowViewController: News3000RowScrollViewController): Int? {
        // The background is asked for using the row's first item, index 0.
        return layoutViewProvider?.scrollableBackground(NewsListIndex(rowViewController.rowIndex, 0), this)
    }

    // SwipeRefreshLayout.OnRefreshListener

    override fun onRefresh() {
        // Only signals the request. Whoever handles it should call cancelRefreshing when done,
        // since the spinner stays on until then.
        requestFeedRefreshPublisher.onNext(Unit)
    }

    // Calls

    fun viewDidAppear() {
        // Lifecycle calls are forwarded to the sticky child, which has its own layout view
        // provider.
        layoutViewProvider?.viewDidAppear()
        stickyListController?.viewDidAppear()
    }

    fun viewDidDisappear() {
        layoutViewProvider?.viewDidDisappear()
        stickyListController?.viewDidDisappear()
    }

    fun cancelRefreshing() {
        newsListContainer?.isRefreshing = false
    }

    /**
     * Notifies every ContainerVisibilityAwareView in this controller's view tree.
     */
    override fun onContainerAppeared() {
        UiHelpers.iterateViewHierarchy(view) {
            if (it is ContainerVisibilityAwareView) {
                it.onContainerAppear()
            }
        }
    }

    override fun onContainerDisappeared() {
        UiHelpers.iterateViewHierarchy(view) {
            if (it is ContainerVisibilityAwareView) {
                it.onContainerDisappear()
            }
        }
    }

    /**
     * Updates the URL maker and view info before publishing, so the pass started by the new
     * display info uses the new screen size. view!! requires that onDestroyView has not run.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        val displayInfo = displayInfo(newConfig)

        urlMaker.updateScreenSize(displayInfo.screenSize)

        getFeedStylingController()?.setNewViewInfo(ViewInfo(colorMode(view!!.context), displayInfo.density, displayInfo.rect))

        displayInfoPublishSubject.onNext(displayInfo)
    }

    /**
     * References are dropped first, and then the view provider, sticky child and Rx subscriptions
     * are released. Flows launched in scope are tied to scope, not to disposeBag.
     */
    fun onDestroyView() {
        this.scrollView = null
        this.contentView = null
        this.progressBar = null
        this.loadingFailedView = null
        this.stickyViewContainer = null
        this.newsListContainer = null

        layoutViewProvider?.dispose()
        layoutViewProvider = null

        view = null

        stickyListController?.onDestroyView()
        stickyListController = null

        disposeBag.clear()

        // Only dynamic-content controllers drop the styling controller kept under their id.
        if (dynamicContent) {
            getFeedStylingControllerProvider()?.invalidateFeedStylingController(id)
        }
    }

    /**
     * The view model is set for every call, even a null or repeated feed. Only a new, non-null,
     * unequal feed is stored and published.
     */
    fun onFeedUpdated(feed: NewsFeed?) {
        setViewModel(ViewModel.newLoadedViewModel(feed))

        val previouslyReceivedFeed = this.feed
        if (feed == null) return
        if (previouslyReceivedFeed != null && previouslyReceivedFeed == feed) {
            return
        }

        this.feed = feed

        // Published through the executor, which triggers a layout pass once display info and
        // update parameters exist.
        cpuPoolExecutor.execute { newsFeedPublishSubject.onNext(feed) }

        feed.bannerAds?.toList()?.let { bannerAdViewProvider?.preloadAds(it) }

        // The sticky child gets each new feed so its layout stays in step.
        stickyListController?.onFeedUpdated(feed)
    }

    fun setBackgroundColor(@ColorInt color: Int) {
        contentView?.setBackgroundColor(color)
    }

    /**
     * The standalone progress bar is always hidden. Loading progress is shown through the
     * swipe-refresh spinner instead.
     */
    fun setViewModel(viewModel: ViewModel) {
        progressBar?.visibility = View.INVISIBLE
        loadingFailedView?.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer?.isRefreshing = viewModel.isProgressBarVisible || viewModel.isRefreshing
    }

    fun scrollToTop() {
        scrollView?.scrollTo(0, 0)
    }

    /**
     * False when no view provider exists, for example in a controller with no styling controller.
     */
    fun shouldEnableScrolling(row: Int): Boolean {
        return layoutViewProvider?.shouldEnableScrolling(row) ?: false
    }

    /**
     * Throws on an index outside positionedItems, unlike articlesForIndexes, which skips such
     * indexes.
     */
    fun positionedItemAtIndex(index: NewsListIndex): ListPositionedItem = positionedItems[index.row][index.item]

    /**
     * Silently drops indexes that are out of range or whose item carries no article.
     */
    private fun articlesForIndexes(indexes: Collection<NewsListIndex>): List<NewsArticle> {
        return indexes.mapNotNull {
            positionedItems.getOrNull(it.row)?.getOrNull(it.item)?.article?.articleItem?.articleInfo?.article
        }
    }

    // Private operators

    private fun getFeedStylingController() = Provider.async?.feedStylingControllerProvider?.getFeedStylingController(id)

    /**
     * Null when no async provider is set. A null layout spec from the next function makes
     * combinedNewsObservable drop the pass.
     */
    private fun getFeedStylingControllerProvider() = Provider.async?.feedStylingControllerProvider

    private fun getLayoutSpec() = Provider.async?.layoutSpecProvider?.layoutSpec

    /**
     * Only ACTION_UP is handled. The first row whose pixel frame contains the touch is chosen, and
     * the point is converted to points and offset by that row's horizontal scroll before
     * hit-testing.
     */
    private fun tapAction(event: MotionEvent?): SelectionItemAction {
        if (event != null && event.action == MotionEvent.ACTION_UP) {
            val x = event.x
            val y = event.y
            val row = rowFrames.indexOfFirst { it.toAndroidRectInPixels().contains(x.toInt(), y.toInt()) }
            // The touch lies outside every row frame.
            if (row == -1) return SelectionItemAction.NOT_HANDLED

            // A row with a frame but no attached scroller cannot be hit-tested.
            val rowController = rowViewControllers[row] ?: return SelectionItemAction.NOT_HANDLED
            val point = MutableLayoutPoint(x.toDouble().pxToPoints(), y.toDouble().pxToPoints()).moving(rowController.scrollView.scrollX.toDouble().pxToPoints(), 0.0)
            return layoutViewProvider?.didSelectItem(point, this) ?: SelectionItemAction.NOT_HANDLED
        } else {
            return SelectionItemAction.NOT_HANDLED
        }
    }

    /**
     * textScale is the user's font scale relative to density. For example, scaledDensity 3.3 over
     * density 3.0 gives 1.1.
     */
    private fun displayInfo(configuration: Configuration): DisplayInfo {
        val resources = view!!.resources
        val displayMetrics = resources.displayMetrics
        val screenHeight = configuration.screenHeightDp
        val screenWidth = configuration.screenWidthDp
        val density = displayMetrics.density.toDouble()
        val textScale = (displayMetrics.scaledDensity / displayMetrics.density).toDouble()

        val rect = LayoutRect(0.0, 0.0, screenWidth.toDouble(), screenHeight.toDouble())
        val screenSize = Size(screenWidth * density, screenHeight * density)
        return DisplayInfo(rect, density, textScale, screenSize)
    }

    private fun layoutViewProvider(feedStylingController: FeedStylingController): News3000LayoutViewProvider {
        // The click callback holds the controller only weakly and reports false once it is gone.
        val weakThis = WeakReference(this)

        return News3000LayoutViewProvider(
            activity,
            urlMaker,
            feedStylingController,
            { weakThis.get()?.onArticleClick(it) ?: false },
            { url ->
                Provider.universalLinkOpener.value?.let {
                    // Returns NOT_HANDLED when no universal link opener is available.
                    Log.info("Trying to open URL from front section item: $url")
                    it.tryToOpenUniversalLink(url, NavigationSource.SectionFront(section), null, { _ -> })
                } ?: SelectionItemAction.NOT_HANDLED
            },
            bannerAdViewProvider,
            stickyOnly,
            scope
        )
    }

    /**
     * sourceData is stored before the early returns below, so a later loadCurrent can retry once
     * assets, items and the view are present.
     */
    private fun load(data: N3KSourceData) {
        this.sourceData = data

        val assetAccess = assetPackHolder.cachingAssetAccess ?: return
        val feed = data.feed
        val items = feed.items ?: return
        val view = view ?: return

        // Ad views are invalidated only on passes that asked for it.
        if (data.updateParams.invalidateAds) {
            bannerAdViewProvider?.invalidateWithoutResizeCallbacks()
        }
        // A missing contentHash gets a fresh random hash on every call, so no two such loads share
        // a hash.
        val hash = feed.contentHash ?: UUID.randomUUID().toString()
        val integrations = SDKIntegrations(SDKBlueConic.create(activity))

        (getFeedStylingController())?.load(
            items,
            hash,
            feed.section,
            data.news3000Config,
            assetAccess,
            data.textScale,
            ViewInfo(colorMode(view.context), data.density, data.rect),
            data.updateParams.force,
            mapOf("feedURL" to (feedUrl ?: "")),
            UserIsSignedInProvider.make(Provider.async?.loginStateProvider),
            integrations
        )
    }

    /**
     * Replays the last source data with force, keeping its display and feed values. It does
     * nothing before the first load.
     */
    private fun loadCurrent() {
        val sourceData = sourceData ?: return
        load(
            N3KSourceData(
                sourceData.rect,
                sourceData.density,
                sourceData.textScale,
                sourceData.feed,
                sourceData.news3000Config,
                UpdateParameters.makeForce()
            )
        )
    }

    /**
     * Rows must exist before the sticky view updates and before visible indexes are read from the
     * row controllers.
     */
    private fun reload() {
        reloadItems()
        updateStickyView()
        postVisibleIndexesAfterVisibleRowsChanged()
    }

    /**
     * Must run on the main thread. It detaches all rows and recomputes frames from the view
     * provider. Each row's frame is the union of its item frames, for example (0,0,100,50) and
     * (100,0,100,50) give (0,0,200,50). An empty row gets a zero rect so indexes stay aligned.
     */
    private fun reloadItems() {
        Assertions.assertMainThread()

        val contentView = contentView ?: return
        this.removeAllViews()
        frames = layoutViewProvider?.itemFrames(this) ?: emptyList()
        rowFrames = frames.map { if (it.isEmpty()) LayoutRect.zero else it.reduce { total, next -> total.union(next)  }}
        // With no rows the content height is left unchanged and nothing is displayed.
        if (rowFrames.isEmpty()) return

        // The content view height is the lowest row edge, converted from dp to pixels, so the
        // scroll view can scroll the whole list.
        val bounds = rowFrames.reduce { total, next -> total.union(next) }
        contentView.layoutParams = ViewGroup.LayoutParams.MATCH_PARENT.let { width ->
            FrameLayout.LayoutParams(width, bounds.maxY.dpToPixels().toInt())
        }

        getVisibleRows().forEach { displayRowScroller(it) }
    }

    private fun removeAllViews() {
        // The keys are copied first because recycleRowScroller removes entries from the map while
        // iterating.
        rowViewControllers.keys.toIntArray().forEach { recycleRowScroller(it) }
    }

    /**
     * Detaches and resets the scroller, then moves it from the active map to the reuse pool. A
     * missing row is logged and ignored.
     */
    private fun recycleRowScroller(row: Int) {
        val rowScroller = rowViewControllers[row]
        if (rowScroller == null) {
            Log.error("No scroller found at $row")
            return
        }

        rowScroller.removeFromParent()
        rowScroller.prepareForReuse()

        rowViewControllers.remove(row)
        unusedRowViewControllers.add(rowScroller)
    }

    private fun recycleRowScrollers(rows: Set<Int>) {
        rows.forEach { recycleRowScroller(it) }
    }

    /**
     * Reuses the most recently pooled scroller, or creates one. view!! requires that onDestroyView
     * has not run.
     */
    private fun dequeueRowScroller(): News3000RowScrollViewController {
        return unusedRowViewControllers.removeLastOrNull() ?: News3000RowScrollViewController(view!!.context)
    }

    /**
     * frames and rowFrames must contain row. Callers take row from getVisibleRows or reloadItems,
     * which both index rowFrames.
     */
    private fun displayRowScroller(row: Int) {
        val view = view ?: return

        val itemFrames = frames[row]
        val rowViewController = dequeueRowScroller()
        rowViewController.setRowData(itemFrames, row)
        // Held weakly, so a row scroller does not keep this controller alive.
        rowViewController.delegate = WeakReference<News3000RowScrollViewController.News3000RowScrollViewControllerDelegate>(this)
        rowViewControllers[row] = rowViewController
        rowViewController.setScrollingEnabled(shouldEnableScrolling(row))
        // Detaching first means a reused scroller is never added to two parents.
        rowViewController.removeFromParent()
        addChild(rowViewController)
        // The frame is in points: x = 0, y = the row's top, full view width, and the row's height.
        rowViewController.scrollView.setFrame(0.0, rowFrames[row].y, view.width.toDouble().pxToPoints(), rowFrames[row].height)
        rowViewController.reloadItems()
    }

    /**
     * Shows the sticky item in a nested controller. It does nothing in sticky mode, so sticky
     * controllers never nest further.
     */
    private fun updateStickyView() {
        if (stickyOnly) return

        val view = view
        val stickyViewContainer = stickyViewContainer
        val positionedArticle = stickyItem
        val stickyArticle = positionedArticle?.article
        val sticky = stickyItem?.article?.sticky

        // Null when any of the four values is null. Otherwise it gives them back as non-null
        // values to destructure.
        val sticky2 = allLetTuple(view, stickyViewContainer, stickyArticle, sticky)
        // With nothing to show, the child is torn down as onDestroyView would, and the container
        // is emptied and hidden.
        if (sticky2 == null) {
            stickyListController?.viewDidDisappear()
            stickyListController?.let {
                it.contentView = null
                it.view = null
                it.layoutViewProvider?.dispose()
                it.layoutViewProvider = null
                it.disposeBag.clear()
            }
            stickyListController = null
            stickyViewContainer?.findViewById<ViewGroup>(R.id.m_sticky_content_view)?.removeAllViews()
            stickyViewContainer?.visibility = View.GONE
            return
        }

        val (view2, stickyContainer, sticky3, slot) = sticky2
        // The sticky slot decides whether the container is pinned to the top or the bottom.
        val gravity = when (slot.slot) {
            Sticky.Slot.TOP -> Gravity.TOP
            Sticky.Slot.BOTTOM -> Gravity.BOTTOM
        }
        stickyContainer.visibility = View.VISIBLE
        // The container height is the sticky item's frame height, from dp to pixels.
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            sticky3.positionedItem.frame.height.dpToPixels().toInt()
        )
        layoutParams.gravity = gravity
        stickyContainer.layoutParams = layoutParams

        // The child is created only once. Later sticky changes reach it through its own
        // layoutOutput collection and onFeedUpdated, while the height and gravity above are
        // reapplied on every call.
        if (stickyListController == null) {
            stickyListController = News3000ListController(
                activity,
                userProfile,
                feedConfiguration,
                section,
                groupId,
                id,
                view2,
                stickyContainer.findViewById<TouchInterceptorFrameLayout>(R.id.m_sticky_content_view),
                feedUrl,
                feedProvider,
                dynamicContent,
                bannerAdViewProvider = bannerAdViewProvider,
                stickyOnly = true,
                scope = scope
            )

            // The child reuses this id, so it reads the same styling controller and layout output,
            // keeping only the sticky item.
            stickyListController?.viewDidAppear()
            stickyListController?.onFeedUpdated(feed)
            stickyListController?.reload()
        }
    }

    /**
     * Priority order: an external browser URL is published, then a supplied article opener is
     * used, and otherwise an article fragment is pushed.
     */
    private fun onArticleClick(article: NewsArticle): Boolean {
        article.externalBrowserUrl?.let {
            externalUrlOpenPublisher.onNext(it)
            return true
        }

        if (articleOpener != null) {
            articleOpener.invoke(article)
            return true
        }

        return NewsArticleFragmentFactory.pushNewsArticleFragment(
            activity,
            userProfile,
            feedConfiguration.articlesDisplayConfiguration,
            NavigationSource.SectionFront(section),
            article,
            groupId,
            forcedBackTitle = forcedBackTitle,
            content = if (dynamicContent && feedUrl != null && feedProvider != null) {
                // Dynamic feed content is passed only when the dynamic flag, feed URL and feed
                // provider are all present.
                NewsArticleFragment.DynamicFeedContent(feedUrl, feedProvider)
            } else null
        )
    }

    private fun addChild(scrollViewController: News3000RowScrollViewController) {
        contentView?.addView(scrollViewController.scrollView)
    }

    /**
     * Row frames are tested against the viewport plus a 10% margin, so rows attach slightly before
     * they scroll into view.
     */
    private fun getVisibleRows(): List<Int> {
        return visibleRowsWithExtraHeightRatio(0.1)
    }

    /**
     * The margin extends once above and twice below the viewport. For example, height 1000,
     * scrollY 500 and ratio 0.1 give the range 400 to 1700. A sticky controller without a scroll
     * view treats only row 0 as visible.
     */
    private fun visibleRowsWithExtraHeightRatio(ratio: Double): List<Int> {
        val scrollView = scrollView ?: if (stickyOnly) return listOf(0) else return emptyList()
        val width = scrollView.measuredWidth
        val height = scrollView.measuredHeight
        val currentScrollPosition = scrollView.scrollY

        val extraHeight = (height * ratio).toInt()
        val visibleRect = Rect(
            0,
            currentScrollPosition - extraHeight,
            width,
            currentScrollPosition + height + extraHeight * 2
        )

        return rowFrames.mapIndexedNotNull { index, frame ->
            frame.toAndroidRectInPixels(rowFrame)
            // The shared rowFrame rect is filled with each row's pixel frame before the test, so
            // no rect is allocated per row.
            if (visibleRect.intersects(rowFrame.left, rowFrame.top, rowFrame.right, rowFrame.bottom)) {
                index
            } else null
        }
    }

    /**
     * A ratio of 0.0 reports only rows that overlap the viewport itself, not the preloading
     * margin.
     */
    private fun postVisibleIndexesAfterVisibleRowsChanged() {
        visibleIndexesOnScrollingChangedPublisher.onNext(visibleRowsWithExtraHeightRatio(0.0).toSet())
    }

    /**
     * Rows without an attached scroller add no indexes.
     */
    private fun visibleIndexesOnRows(rows: Set<Int>): Set<NewsListIndex> {
        val indexes = mutableSetOf<NewsListIndex>()
        for (row in rows) {
            rowViewControllers[row]?.let {
                indexes.addAll(it.visibleIndexes.map { NewsListIndex(row, it) })
            }
        }
        return indexes
    }

    /**
     * Emits the articles behind the debounced visible indexes. visibleNewsIndexesObservable emits
     * the indexes themselves just before.
     */
    val visibleNewsArticlesObservable: Observable<Collection<NewsArticle>> get() = visibleNewsArticlesPublisher

    val visibleNewsIndexesObservable: Observable<Set<NewsListIndex>> get() = visibleNewsIndexPublisher
}

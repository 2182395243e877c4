/*
 * Lays out a news feed on one background thread and publishes the result. load builds a Source
 * snapshot and skips the work when it equals the last one, unless forced. Otherwise a driver from
 * driverFactory processes the items, banner ad frames are resized to their measured views, and the
 * result is cached and emitted with the images found in article rows. changeItemHeight later edits
 * that cached layout on the same executor and re-emits it. setNewViewInfo runs on the caller's
 * thread and emits an empty layout when the view info differs from the stored source.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.news.NewsFeedSection
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class FeedStylingController(
    val driverFactory: DriverFactory,
) {
    /**
     * While null, changeItemHeightsWithAds returns at once and banner ads keep the heights the
     * driver gave them.
     */
    var adStorage: FrontSectionBannerAdStorage? = null

    /**
     * Data class equality decides whether a load is skipped; items and spec are not part of it, so
     * only feedHash, viewInfo and saved article ids count unless forceLayout is set.
     */
    data class Source(
        val feedHash: String,
        val viewInfo: ViewInfo,
        val savedArticleIds: Set<String>,
    )

    /**
     * Assigned before the driver is made, so a load whose driver cannot be created still records
     * its source and an identical later load is skipped unless forced.
     */
    private var source: Source? = null

    /**
     * One thread runs every load and changeItemHeight task in submission order, so they never
     * touch source or the cache at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Replays the latest image list to each new subscriber.
     */
    private val imagesSubject = BehaviorSubject.create<List<DisplayItem.Image>>()
    private val log = StylingLog()

    fun load(
        items: List<NewsItem>,
        feedHash: String,
        feedSection: NewsFeedSection?,
        spec: LayoutSpecification,
        assetAccess: AssetAccess,
        itemWidth: Double,
        viewInfo: ViewInfo,
        forceLayout: Boolean,
        contextLogs: Map<String, Any?>? = null,
        userIsSignedInProvider: UserIsSignedInProvider,
        sdkIntegrations: SDKIntegrations,
    ) {

        // Wraps the nullable section in a FeedSectionInfo and forwards everything else unchanged.
        load(
            items = items,
            feedHash = feedHash, FeedSectionInfo(feedSection),
            spec = spec,
            assetAccess = assetAccess,
            itemWidth = itemWidth,
            viewInfo = viewInfo,
            forceLayout = forceLayout,
            contextLogs = contextLogs,
            userIsSignedInProvider = userIsSignedInProvider,
            sdkIntegrations = sdkIntegrations,
        )
    }

    fun load(
        items: List<NewsItem>,
        feedHash: String,
        sectionInfo: FeedSectionInfo,
        spec: LayoutSpecification,
        assetAccess: AssetAccess,
        itemWidth: Double,
        viewInfo: ViewInfo,
        forceLayout: Boolean,
        contextLogs: Map<String, Any?>? = null,
        userIsSignedInProvider: UserIsSignedInProvider,
        sdkIntegrations: SDKIntegrations,
    ) {
        Log.debug("Start feed layout")
        // The caller returns at once; the layout happens later on the executor.
        executor.execute {

            // Cleared first so context from the previous load does not leak into this one's log
            // entries.
            log.clearContext()

            contextLogs?.let {
                log.addContext(it)
            }

            val newSource =
                Source(
                    feedHash = feedHash,
                    viewInfo = viewInfo,
                    savedArticleIds = driverFactory.savedArticles.currentArticles.value ?: setOf(),
                )

            if (newSource == source && !forceLayout) {
                Log.debug("Skipping layout because source didn't change")

                // A skipped load emits nothing on layoutOutput; listeners keep the last layout.
                skipLayoutSubject.onNext(Unit)
            } else {
                source = newSource

                val driver = driverFactory.makeDriver(
                    assetAccess = assetAccess,
                    layoutSpec = spec,
                    log = log,
                    sdkIntegrations = sdkIntegrations,
                    sectionInfo = sectionInfo,
                    targetWidthPx = itemWidth,
                    userIsSignedInProvider,
                    viewInfo = viewInfo,
                )

                if (driver == null) {
                    log.warn("Couldn't create a driver for view", context = mapOf("viewInfo" to viewInfo))
                    // Nothing is emitted here either, so subscribers keep the previous layout and
                    // images.
                    return@execute
                }
                val output = driver.process(
                    items = items,
                    layoutSpec = spec,
                )

                // Mutates frames inside output.rows in place before they are wrapped and cached.
                changeItemHeightsWithAds(output.rows)

                val layoutOutput = LayoutOutput(
                    accessedStateKeys = driver.accessedStateKeys,
                    backgroundColor = driver.screenLayouter.backgroundColor?.toColorGroup(),
                    positionedItems = output.rows,
                    stickyItem = output.stickyItem,
                )
                // The cached object is the same one emitted, so later changeItemHeight calls
                // mutate what collectors already received.
                layoutOutputCache = layoutOutput

                val positionedArticles = ArrayList<List<PositionedArticle>>()

                // Only rows whose first item is an Article contribute, and mapNotNull drops their
                // non-article items. So [Article, BannerAd] yields one article and [BannerAd,
                // Article] yields none.
                output.rows.forEach { row ->
                    val firstItem = row.firstOrNull()

                    val images =
                        if (firstItem != null && firstItem is ListPositionedItem.Article) {
                            row.mapNotNull { (it as? ListPositionedItem.Article)?.positionedArticle }
                        } else {
                            null
                        }

                    if (images != null) {
                        positionedArticles.add(images)
                    }
                }

                val images = FeedStylingControllerKt.findImages(positionedArticles.flatten())
                imagesSubject.onNext(images)

                // tryEmit never suspends; if the one-slot buffer is still full for a slow
                // collector, this layout is dropped.
                _layoutOutput.tryEmit(layoutOutput)
            }
        }
    }

    private var layoutOutputCache: LayoutOutput? = null

    /**
     * Pushes items down by a running offset. Example: an ad framed at 250 whose view measures 300
     * dp with 10 padding gets height 310 and adds 60 to the offset. Every later item moves down
     * 60, and later ads add their own deltas. Ads without a stored view keep their height and add
     * nothing.
     */
    private fun changeItemHeightsWithAds(positionedItems: List<List<ListPositionedItem>>) {
        val bannerAdStorage = adStorage ?: return

        var heightDelta = 0.0

        positionedItems.forEach { positionedItemRow ->
            positionedItemRow.forEach { positionedItem ->
                when (positionedItem) {
                    is ListPositionedItem.Article -> {
                        positionedItem.positionedArticle.positionedItem.frame.y = positionedItem
                            .positionedArticle
                            .positionedItem
                            .frame
                            .y + heightDelta
                    }
                    is ListPositionedItem.BannerAd -> {
                        val adModel = positionedItem.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
                        positionedItem.bannerAd.positionedItem.frame.y = positionedItem.bannerAd.positionedItem.frame.y + heightDelta

                        val adView = bannerAdStorage[adModel.id]
                        if (adView != null) {
                            val padding = (positionedItem.bannerAd.positionedItem.displayItem as? DisplayItem.Styling)
                                ?.padding
                                ?.height
                                ?: 0.0

                            // The view's height is in pixels; converting to dp makes it comparable
                            // with the frame height.
                            val height = Helpers.convertPixelsToDp(adView.context, adView.height.toFloat())
                            val adHeight = height + padding
                            val frameHeight = positionedItem.bannerAd.positionedItem.frame.height
                            val delta = adHeight - frameHeight

                            positionedItem.bannerAd.positionedItem.frame.height = adHeight

                            heightDelta += delta
                        }
                    }
                    is ListPositionedItem.EmptyVerticalSpace -> {
                        positionedItem.emptyVerticalSpace.positionedItem.frame.y += heightDelta
                    }
                    is ListPositionedItem.SectionTitle -> {
                        positionedItem.title.positionedItem.frame.y += heightDelta
                    }
                }
            }
        }
    }

    private fun invalidate() {
        val images = emptyList<DisplayItem.Image>()
        imagesSubject.onNext(images)
        // Emits an empty layout with no state keys, background or sticky item, and clears the
        // image list.
        _layoutOutput.tryEmit(LayoutOutput(setOf(), null, positionedItems = emptyList(), stickyItem = null))
    }

    /**
     * Sets the height of each item in index.row and shifts every item in later rows by the change.
     * Example: a row framed at 100 set to 160 moves all following rows down 60, and earlier rows
     * stay put. Because the cache is mutated, repeated calls build on each other.
     */
    fun changeItemHeight(
        index: NewsListIndex,
        height: Double,
    ) {
        executor.execute {
            val cachedLayoutOutput = layoutOutputCache ?: return@execute

            var deltaLast = 0.0

            cachedLayoutOutput.positionedItems.forEachIndexed { rowIndex, row ->
                row.forEach {
                    if (rowIndex == index.row) {
                        if (row.size > 1) {
                            Log.error("This method should only used to increase the height of single item in a row")
                        }
                        // Recomputed for each item in the target row; later rows are shifted by
                        // the delta of that row's last item.
                        deltaLast = height - it.positionedItem.frame.height
                        it.positionedItem.frame.height = height
                    } else {
                        if (rowIndex > index.row) {
                            it.positionedItem.frame.y += deltaLast
                        }
                    }
                }
            }

            // Re-emits the same mutated cache object; nothing happens if no layout has been made
            // yet.
            _layoutOutput.tryEmit(cachedLayoutOutput)
        }
    }

    private val skipLayoutSubject: PublishSubject<Unit> = PublishSubject.create()
    val skipLayoutObservable: Observable<Unit> get() = skipLayoutSubject

    val imagesObservable: Observable<List<DisplayItem.Image>> get() = imagesSubject

    /**
     * With replay 0, a collector that subscribes late sees nothing until the next emission.
     */
    private val _layoutOutput: MutableSharedFlow<LayoutOutput> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_LATEST,
    )
    val layoutOutput: SharedFlow<LayoutOutput> get() = _layoutOutput

    /**
     * Invalidates the current layout if the stored viewInfo differs from the provided one
     */
    fun setNewViewInfo(viewInfo: ViewInfo) {
        // A null source always differs, so the first call invalidates; this reads source outside
        // the executor.
        if (source?.viewInfo != viewInfo) {
            invalidate()
        }
    }
}

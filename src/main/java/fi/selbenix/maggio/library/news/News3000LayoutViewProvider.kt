/*
 * Turns a precomputed news layout into Android views and maps taps on those views back to actions.
 * updateWithLayoutOutput stores the layout. viewAt builds a NewsItemView for a row/item index by
 * taking pooled views in showItem and showItems, and releaseView gives child hierarchies back to
 * the pool. didSelectItem first looks for a link span in a text view under the tap, then walks the
 * positioned item tree to find the topmost item with tap targets, and dispatches anchors, URLs,
 * saved-article toggles, articles and closures. Images come from Picasso's memory cache, then a
 * local news cache, then the network, and each image view's cancel token guards results that
 * arrive late.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.Assertions.assertMainThread
import fi.selbenix.common.Assertions.assertTrue
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.DisplayItem.Image
import fi.selbenix.maggio.library.n3k.DisplayItem.Rectangle
import fi.selbenix.maggio.library.n3k.DisplayItem.Rectangle.Background
import fi.selbenix.maggio.library.n3k.DisplayItem.Spacer
import fi.selbenix.maggio.library.n3k.DisplayItem.Styling
import fi.selbenix.maggio.library.n3k.DisplayItem.Text
import fi.selbenix.maggio.library.n3k.DisplayItem.Video
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.IgnoreTap
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TapAction
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.setOrigin
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.net.URL
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * articleTapHandler returns true when it presented the article. urlTapHandler returns NOT_HANDLED
 * to let the URL open externally. When stickyOnly is true, every row query sees only the layout's
 * sticky item, as a single one-item row.
 */
internal class News3000LayoutViewProvider(
    context: Context,
    private val imageURLMaker: News3000ImageURLMaker,
    private val feedStylingController: FeedStylingController,
    private val articleTapHandler: (NewsArticle) -> Boolean,
    private val urlTapHandler: (String) -> SelectionItemAction,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
    private val stickyOnly: Boolean = false,
    private val scope: CoroutineScope
) {

    /**
     * This is nullable so dispose can drop it. Paths that build views, open URLs or read colors
     * need dispose not to have been called yet, because several of them use context!!.
     */
    private var context: Context? = context
    /**
     * These are the saved-article states that SavedArticles.Toggle tap targets flip.
     */
    private val savedArticles: SavedArticles = feedStylingController.driverFactory.savedArticles
    /**
     * This is computed once at construction and passed to imageURLMaker.layoutUrl, so the image
     * URL can match the display density.
     */
    private val screenScale = Helpers.getDisplayDpiScaleCeiled(context)

    /**
     * One pool serves every item view. showItem and showItems dequeue from it, and releaseView
     * returns to it. Because of this, every view attribute a display item can change is set again
     * each time a view is dequeued.
     */
    private val viewPool = News3000ViewPool(context)
    /**
     * The Picasso instance and its memory cache arrive asynchronously. Each subscribeBy below
     * waits for them before touching images.
     */
    private val picasso: Single<Picasso> = Provider.picasso.single.map { it.picasso }
    private val picassoLruCache: Single<LruCache> = Provider.picasso.single.map { it.cache }
    private val newsCache: Single<Optional<NewsCache>> = Provider.newsCache.single

    /**
     * Both lookups read the news cache through newsCacheImage, which emits Optional(null) instead
     * of an error when the cache, the asset or its bytes are missing.
     */
    private val localAsyncImageProvider =
        LocalAsyncImageProvider(
            { url ->
                newsCacheImage(newsCache, News3000LayoutViewProviderLocalAsyncImageProviderClosure1x1(url))
            },
            { url ->
                newsCacheImage(newsCache, News3000LayoutViewProviderLocalAsyncImageProviderClosure2x1(url))
            }
        )

    // region Layout Output
    // This is where we keep track of laid-out items.

    private var layoutOutput = LayoutOutput(emptySet(), null, emptyList(), null)

    // endregion

    // region View Traversal

    /**
     * Traverses the positioned items of the given rows and their children searching for the given anchor.
     * @param anchor The anchor to search
     * @return The frame of the item carrying the anchor, or null if none was found
     */
    private fun findPositionedItemFrame(rows: List<List<ListPositionedItem>>, anchor: String): LayoutRect? {
        // Rows are searched in row order and item order. If two items carry the same anchor, the
        // first one wins.
        for (positionedItem in rows.flatten()) {
            val frame = findPositionedItemFrame(positionedItem.positionedItem, anchor)
            if (frame != null) return frame
        }
        return null
    }

    /**
     * Only Styling items can carry an anchor or hold children, so any other item ends the search
     * in its branch. The anchor argument includes a leading "#", so the target "#top" matches an
     * item whose anchor is "top".
     */
    private fun findPositionedItemFrame(item: PositionedItem, anchor: String): LayoutRect? {
        if (item.displayItem is Styling) {
            if ("#${item.displayItem.anchor}" == anchor) {
                return item.frame
            }
            for (child in item.children) {
                val childFrame = findPositionedItemFrame(child, anchor)
                if (childFrame != null) {
                    // Child frames are relative to their parent, so each level adds its own origin
                    // on the way back up. For example, a parent at (10, 200) with a child found at
                    // (5, 30) gives (15, 230).
                    return LayoutRect(
                        item.frame.origin.x + childFrame.origin.x,
                        item.frame.origin.y + childFrame.origin.y,
                        childFrame.width,
                        childFrame.height
                    )
                }
            }
        }

        return null
    }

    // endregion

    // region Tap Handling
    // Tap targets can be strings, saved article toggles, articles or tap actions.

    /**
     * When this item was tapped (or clicked), what did we intend to tap?
     *
     * @param xy Coordinates where the tap occurred.
     * @return How the tap was handled.
     */
    fun didSelectItem(xy: LayoutPoint, newsViewController: News3000ListController): SelectionItemAction {
        // The method reads views and scroll state, so it must run on the main thread.
        assertMainThread()

        // This assumes the controller's view exists. If the scroll view or the root cannot be
        // found, the link-span phase is skipped and only the positioned item tree is used.
        val contentScrollView =
            newsViewController.view!!.findViewById<NestedScrollView>(R.id.m_n3k_content_scroll_view)
        val rootLayout = newsViewController.view as? ViewGroup
        if (contentScrollView != null && rootLayout != null) {
            // Phase one looks for a text view under the tap that has a clickable span near the tap
            // point. That span takes priority over the item's own tap targets.
            val textView = drillToTapTargetLabel(newsViewController.view!!, xy, rootLayout, contentScrollView)

            if (textView is TextView && textView.text is SpannedString) {
                val customClickableSpan =
                    customClickableSpanInLocation(xy, rootLayout, contentScrollView, textView)
                if (customClickableSpan != null) {
                    Log.info("found url, yay! ${customClickableSpan.url}")
                    // The URL handler gets the first chance. Only a NOT_HANDLED result makes the
                    // URL open through CommonIntentLauncher, which is then reported as PRESENTED.
                    val urlTapHandlerResult = urlTapHandler.invoke(customClickableSpan.url)
                    return when {
                        urlTapHandlerResult != SelectionItemAction.NOT_HANDLED -> urlTapHandlerResult

                        else -> {
                            CommonIntentLauncher.openUrl(customClickableSpan.url, context!!)
                            SelectionItemAction.PRESENTED
                        }
                    }
                }
            }
        }

        // find the top level item containing xy, then drill down to its tap target
        val topLevelItem = itemRows().flatten().firstOrNull { it.positionedItem.frame.contains(xy) }
        // Top-level frames are already in layout coordinates, so the parent offset is zero. A tap
        // outside every top-level item, or on an item tree with no tap targets, returns
        // NOT_HANDLED.
        val tappedItem = topLevelItem?.let {
            drillToTapTarget(
                item = it.positionedItem,
                xy = xy,
                itemFrameInScrollableArea = LayoutRect.zero
            )
        } ?: return SelectionItemAction.NOT_HANDLED

        // Every target runs in order, and each handled kind overwrites this result. A
        // NAVIGATION_HANDLED result never replaces a result that is already set.
        var didHandleTapOfTarget = SelectionItemAction.NOT_HANDLED
        tappedItem.tapTargets.forEach { target ->
            if (target === IgnoreTap.INSTANCE) {
                return SelectionItemAction.NOT_HANDLED
            }

            if (target is String) {
                // internal anchor
                val location = findPositionedItemFrame(itemRows(), target)
                if (location != null) {
                    val pixelsX = location.x.dpToPixels().toInt()
                    val pixelsY = location.y.dpToPixels().toInt()
                    // The anchor frame is converted to pixels and scrolled to by its difference
                    // from the current scroll. For example, if the anchor is at 900 px and scrollY
                    // is 400, the view scrolls down 500 px.
                    contentScrollView.smoothScrollBy(pixelsX - contentScrollView.scrollX, pixelsY - contentScrollView.scrollY)

                    if (didHandleTapOfTarget == SelectionItemAction.NOT_HANDLED) {
                        // an already set result is not overridden
                        didHandleTapOfTarget = SelectionItemAction.NAVIGATION_HANDLED
                    }
                    // This moves on to the next target, so the anchor string never reaches the URL
                    // handler.
                    return@forEach
                }
                // external URL
                val urlTapHandlerResult = urlTapHandler.invoke(target)
                when {
                    urlTapHandlerResult != SelectionItemAction.NOT_HANDLED -> {
                        didHandleTapOfTarget = urlTapHandlerResult
                    }
                    else -> {
                        CommonIntentLauncher.openUrl(target, context!!)
                        didHandleTapOfTarget = SelectionItemAction.PRESENTED
                    }
                }
            }

            if (target is SavedArticles.Toggle) {
                // This flips the saved state of the article the toggle refers to, and reports the
                // tap as an interaction rather than navigation.
                savedArticles.toggleSaved(target)
                didHandleTapOfTarget = SelectionItemAction.INTERACTION_HANDLED
            }
            if (target is EvaluationNamespaceArticleWrapper) {
                // A false result from the handler leaves the accumulated result unchanged.
                val articleTapHandlerResult = articleTapHandler.invoke(target.article)
                when {
                    articleTapHandlerResult -> {
                        didHandleTapOfTarget = SelectionItemAction.PRESENTED
                    }
                }
            }
            if (target is TapAction) {
                // The closure runs right away on the main thread during the tap.
                target.closure()
                didHandleTapOfTarget = SelectionItemAction.INTERACTION_HANDLED
            }
        }

        return didHandleTapOfTarget
    }

    /**
     * This builds one frame per line for each CustomClickableSpan in the label, in layout points
     * that can be compared with xy. It picks the frame whose midpoint is nearest the tap, and
     * accepts that frame only if the tap falls inside it after it is enlarged by 20% on each side.
     */
    private fun customClickableSpanInLocation(
        xy: LayoutPoint,
        rootLayout: ViewGroup,
        contentScrollView: NestedScrollView,
        textView: TextView
    ): CustomClickableSpan? {
        val spanned = textView.text as SpannedString
        val spans = spanned.getSpans(0, textView.text.length, CustomClickableSpan::class.java)
        val spanFrames = mutableListOf<Pair<LayoutRect, CustomClickableSpan>>()

        spans.forEach { span ->
            val spanStart: Int = spanned.getSpanStart(span)
            val spanEnd: Int = spanned.getSpanEnd(span)
            // getLineBounds overwrites this rect for each line, and the horizontal edges are then
            // rewritten below.
            var rect = Rect()

            // The layout gives the start and end positions of the span
            val layout = textView.layout

            // These are horizontal offsets of the span's start and end within their own lines,
            // measured from the layout's left edge.
            val left = layout.getPrimaryHorizontal(spanStart).toDouble()
            val right = layout.getPrimaryHorizontal(spanEnd).toDouble()

            // In case the span has more lines and thus is broken into multiple segments we handle the first line separately,
            // then the others.
            var firstLine = true
            val lineStart = layout.getLineForOffset(spanStart)
            val lineEnd = layout.getLineForOffset(spanEnd)
            if (lineStart <= lineEnd) {
                for (line in lineStart..lineEnd) {
                    layout.getLineBounds(line, rect)

                    // This is the x position where the text begins, in the label's parent
                    // coordinates.
                    val marginLeft = textView.left + textView.paddingLeft
                    // Only the first line starts at the span's start offset. Later lines of a
                    // wrapped span start at the line's left edge.
                    if (firstLine) {
                        rect.left += (marginLeft + left).toInt()
                        firstLine = false
                    } else {
                        rect.left += marginLeft
                    }

                    // For a single-line span the width is the offset difference. For example, left
                    // 40 and right 120 give an 80 px wide frame.
                    if (lineStart == lineEnd) {
                        rect.right = (rect.left + right - left).toInt()
                    } else if (line != lineEnd) {
                        // A middle line of a wrapped span runs to the label's right edge,
                        // excluding padding.
                        rect.right = textView.right - textView.paddingRight
                    } else {
                        // The last line of a wrapped span ends at the span's end offset.
                        rect.right = (rect.left + right).toInt()
                    }

                    // This maps the rect into rootLayout coordinates.
                    rootLayout.offsetDescendantRectToMyCoords(textView, rect)
                    // The frame is converted to points and shifted down by the scroll offset. That
                    // puts it in the same scrolled-content space as the layout frames, so it can
                    // be compared with xy.
                    val spanFrame = LayoutRect(
                        x = rect.left.toDouble().pxToPoints(),
                        y = rect.top.toDouble().pxToPoints(),
                        width = rect.width().toDouble().pxToPoints(),
                        height = rect.height().toDouble().pxToPoints()
                    ).moving(0.0, contentScrollView.scrollY.toDouble().pxToPoints())

                    spanFrames.add(Pair(spanFrame, span))
                }
            }
        }

        // With no spans the result is null. With one span its frame is used directly. With more,
        // the frame with the nearest midpoint is chosen.
        val spanFrame = spanFrames.firstOrNull()
        val closestSpanFrame = when {
            spanFrame != null && spanFrames.size > 1 -> {
                // Midpoints are truncated to whole points by Point before the distance is
                // measured.
                var distanceToMidPoint = Point(spanFrame.first.midX.toInt(), spanFrame.first.midY.toInt()).let {
                    sqrt(
                        (it.x - xy.x).pow(2) + (it.y - xy.y).pow(2)
                    )
                }
                var closestFrame = spanFrame
                (1 until spanFrames.size).forEach {
                    val frame = spanFrames[it]
                    val distance = Point(frame.first.midX.toInt(), frame.first.midY.toInt()).let {
                        sqrt(
                            (it.x - xy.x).pow(2) + (it.y - xy.y).pow(2)
                        )
                    }
                    // The comparison is strict, so on a tie the earlier frame (the earlier span or
                    // line) is kept.
                    if (distanceToMidPoint > distance) {
                        distanceToMidPoint = distance
                        closestFrame = frame
                    }
                }
                closestFrame
            }
            else -> spanFrame // either 0 or 1 span
        }
        closestSpanFrame?.let {
            // The frame grows by 20% of its size on each side, so it is 40% larger in total. For
            // example, a 100x20 frame at (50, 200) becomes a 140x28 frame at (30, 196).
            val widthSafetyArea = it.first.width * 0.2
            val heightSafetyArea = it.first.height * 0.2
            val safeFrame = LayoutRect(
                x = it.first.x - widthSafetyArea,
                y = it.first.y - heightSafetyArea,
                width = it.first.width + (it.first.width * 0.4),
                height = it.first.height + (it.first.height * 0.4)
            )
            return if (safeFrame.contains(xy)) {
                it.second
            } else {
                null
            }
        }
        return null
    }

    /**
     * Child frames are relative to their parent, so the parent's frame is carried down as an
     * offset. The result is the deepest, front-most display item under xy that has tap targets, or
     * null.
     */
    private fun drillToTapTarget(item: PositionedItem, xy: LayoutPoint, itemFrameInScrollableArea: LayoutRect, depth: Int = 0): DisplayItem? {
        val frameInCoordinateSystem = item.frame.moving(itemFrameInScrollableArea.origin.x, itemFrameInScrollableArea.origin.y)
        // A point outside this frame prunes the whole subtree, including children that draw beyond
        // it.
        if (!frameInCoordinateSystem.contains(xy)) return null

        // there potentially could be a better candidate as a child
        val matchingChildren = item.children.mapNotNull { child -> drillToTapTarget(child, xy, frameInCoordinateSystem, depth + 1) }

        // since children are layered from background to foreground
        val topChildWithTapTarget = matchingChildren.lastOrNull { it.tapTargets.isNotEmpty() }

        // A parent counts as the target only when none of its children under xy has tap targets.
        return topChildWithTapTarget ?: if (item.displayItem.tapTargets.isEmpty().not()) item.displayItem else null
    }

    /**
     * This is a depth-first search of the view tree for a label with a clickable span under xy.
     * view.children is a lazy Sequence, so firstOrNull stops searching after the first match in
     * child order.
     */
    private fun drillToTapTargetLabel(view: View, xy: LayoutPoint, rootLayout: ViewGroup, contentScrollView: NestedScrollView): View? {
        if (view is TextView) {
            // The label must hold a SpannedString, contain the point, and have a span close enough
            // to the point. Only then does it count.
            if ((view.text is SpannedString) &&
                viewContains(view, rootLayout, contentScrollView, xy) &&
                customClickableSpanInLocation(xy, rootLayout, contentScrollView, view) != null
            ) {
                return view
            }
        }

        if (view is ViewGroup) {
            val matchingChildren = view.children.mapNotNull { child -> drillToTapTargetLabel(child, xy, rootLayout, contentScrollView) }
            return matchingChildren.firstOrNull()
        }

        return null
    }

    private fun viewContains(view: View, rootLayout: ViewGroup, contentScrollView: NestedScrollView, point: LayoutPoint): Boolean {
        // The view's own drawing rect is mapped into rootLayout, then converted to points and
        // shifted by the scroll offset, like the span frames.
        val frame = Rect().also {
            view.getDrawingRect(it)
            rootLayout.offsetDescendantRectToMyCoords(view, it)
        }.let {
            LayoutRect(
                x = it.left.toDouble().pxToPoints(),
                y = it.top.toDouble().pxToPoints(),
                width = it.width().toDouble().pxToPoints(),
                height = it.height().toDouble().pxToPoints()
            ).moving(0.0, contentScrollView.scrollY.toDouble().pxToPoints())
        }
        return frame.contains(point)
    }

    // endregion

    // region View Production

    fun shouldEnableScrolling(row: Int): Boolean {
        // This returns true when any Styling item in the row enables row scrolling. A row index
        // that is out of range returns false.
        assertMainThread()
        val rowItems = itemRows().getOrNull(row)
        return rowItems?.map {
            val styling = (it.positionedItem.displayItem as? Styling)
            styling?.rowScrollEnabled ?: false
        }?.any { it } ?: false
    }

    fun scrollableBackground(index: NewsListIndex, newsViewController: News3000ListController): Int? {
        assertMainThread()
        val rows = itemRows()
        val item = rows.getOrNull(index.row)?.getOrNull(index.item)
        // An index that is out of range fails the assertion, and then yields null when assertions
        // do not stop execution.
        assertTrue(item != null)
        if (item == null) return null

        val itemDisplayItem = item.positionedItem.displayItem
        // The color is resolved for the current color mode, so the same Styling item can give
        // different values in different modes.
        val currentColorMode = colorMode(context)
        return when (itemDisplayItem) {
            is Styling -> itemDisplayItem.scrollBackground?.color(currentColorMode)
            else -> null
        }
    }

    /**
     * The ad's positioned item is drawn first, like any other item, and the banner is then placed
     * on top of it. If no provider exists or it returns no banner, the styled item is returned
     * alone.
     */
    private fun makeBannerAdView(index: NewsListIndex, ad: ListPositionedItem.BannerAd): NewsItemView {
        val bannerAd = ad.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
        val newsItemView = NewsItemView(context!!)
        showItem(ad.positionedItem, newsItemView)

        val bannerView = bannerAdViewProvider?.bannerViewForBanner(bannerAd) ?: return newsItemView

        // A view can have only one parent, and a banner view may still be attached to an earlier
        // item view, so it is detached here first.
        if (bannerView.parent != null) {
            (bannerView.parent as ViewGroup).removeView(bannerView)
        }

        val styling = ad.positionedItem.displayItem as? Styling
        val padding = styling?.padding

        // Banner height changes are reported in dp to feedStylingController, which can relayout
        // the row. Padding height is added only for heights above 1 px. For example, 250 px at
        // density 2.5 becomes 100 dp plus the padding height. After dispose the listener does
        // nothing.
        bannerView.heightChangeListener = { height ->
            context?.let { context ->
                val paddingHeight = if (height > 1) padding?.height ?: 0.0 else 0.0
                feedStylingController.changeItemHeight(index, Helpers.convertPixelsToDp(context, height.toFloat()).toDouble() + paddingHeight)
            }
        }

        // The banner sits at x = 0, pushed down by the top padding when there is any.
        val offsetY = if (padding != null) padding.top else 0.0

        newsItemView.addView(bannerView)
        bannerView.setOrigin(LayoutRect.point(0.0, offsetY))
        return newsItemView
    }

    private fun makeView(item: ListPositionedItem): NewsItemView {
        val view = NewsItemView(context!!)
        // Clipping is off, so shadows and children can draw outside this view's bounds.
        view.clipChildren = false
        view.clipToOutline = false
        view.clipToPadding = false
        showItem(item.positionedItem, view)
        return view
    }

    /**
     * Top-level items must be Styling. Any other kind throws, because only a Styling item supplies
     * the row frame and the children.
     */
    private fun showItem(item: PositionedItem, view: NewsItemView) {
        val colorMode = colorMode(context)

        when (item.displayItem) {
            is Text, is Image, is Rectangle, is Spacer, is Video -> {
                throw IllegalStateException("Unexpected top-level display item in $item")
            }
            is Styling -> {
                val rowLayout = viewPool.dequeueView()
                with(rowLayout) {
                    clipChildren = false
                    clipToOutline = false
                    clipToPadding = false
                }
                view.addView(rowLayout)
                // The container and the row layout both take the item's size. Setting the row's
                // origin back to zero puts it at the container's origin instead of offsetting it
                // twice.
                view.setFrame(item.frame)
                rowLayout.setFrame(item.frame)
                rowLayout.setOrigin(LayoutPoint.zero)
                (item.displayItem).backgroundColor.color(colorMode).also { backgroundColor ->
                    rowLayout.setBackgroundColor(backgroundColor)
                }

                showItems(item.children, rowLayout, rowLayout, colorMode)
            }
        }
    }

    /**
     * This recurses through the display-item tree. Each item's frame is relative to the layout
     * passed in, and nested Styling views become the layout for their own children.
     */
    @SuppressLint("WrongConstant")
    private fun showItems(
        items: List<PositionedItem>,
        layout: FrameLayout,
        rowLayout: FrameLayout,
        colorMode: ColorMode
    ) {
        for (item in items) {
            when (val itemDisplayItem = item.displayItem) {
                is Text -> {
                    // The label lives inside a wrapper. The wrapper takes the item frame, and the
                    // label fills it minus the text padding, in wrapper-local coordinates.
                    val wrapper = viewPool.dequeueLabelWrapper()
                    with(wrapper) {
                        clipChildren = false
                        clipToOutline = false
                        clipToPadding = false
                    }
                    layout.addView(wrapper)
                    wrapper.setFrame(item.frame)

                    val labelFrame = LayoutRect(0.0, 0.0, item.frame.width, item.frame.height)

                    val label = wrapper.label
                    // Every label property is set again because pooled labels may still carry
                    // settings from their previous use.
                    label.setLineSpacing(itemDisplayItem.lineSpacing.toFloat(), itemDisplayItem.lineHeightMultiplier.toFloat())
                    label.letterSpacing = itemDisplayItem.letterSpacing.toFloat()
                    label.includeFontPadding = true
                    label.maxLines = Int.MAX_VALUE
                    label.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
                    label.textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
                    label.breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
                    label.justificationMode = Layout.JUSTIFICATION_MODE_NONE
                    // isFallbackLineSpacing is only available from API 28, so older devices keep
                    // the platform default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        label.isFallbackLineSpacing = false
                    }
                    label.text = itemDisplayItem.spannableString
                    label.setFrame(labelFrame.inset(itemDisplayItem.padding))
                    wrapper.setFrame(item.frame)
                    wrapper.setBackgroundColor(itemDisplayItem.backgroundColor.color(colorMode))
                }
                is Image -> {
                    val imageView = viewPool.dequeueImageView()
                    val cancelToken = imageView.cancelToken

                    // These two checks only log the state of a reused view. They do not change it.
                    if (imageView.imageView.drawable != null) {
                        Log.debug("Image in image view is not null")
                    }

                    if (cancelToken.isCancelled) {
                        Log.debug("Image loading has been cancelled for this image")
                    }
                    layout.addView(imageView)
                    imageView.setFrame(item.frame)
                    imageView.setCardBackgroundColor(itemDisplayItem.backgroundColor.color(colorMode))
                    imageView.elevation = 0F

                    // FIT shows the whole image inside the frame, and FILL crops it to cover the
                    // frame.
                    when (itemDisplayItem.mode) {
                        ImageNode.Mode.FIT -> imageView.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        ImageNode.Mode.FILL -> imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    }

                    // For Android view pooling we have to reset the attributes which might not be set for this display item
                    when (itemDisplayItem.imageCrop) {
                        ImageNode.Crop.NONE -> imageView.radius = 0f
                        // The radius is half the frame's pixel width. On a square frame that makes
                        // a circle.
                        ImageNode.Crop.CIRCLE -> imageView.radius = (item.frame.width.dpToPixels() / 2).toFloat()
                    }

                    // When the view is reused or released, its pending Picasso request for this
                    // image view is cancelled.
                    cancelToken.whenCancelled {
                        picasso.subscribeBy { picassoObj -> picassoObj.cancelRequest(imageView.imageView) }
                    }

                    when (val itemContent = itemDisplayItem.content) {
                        is Image.ImageContent.URL -> {
                            // When no URL can be built, nothing is loaded into the view.
                            val url = imageURLMaker.layoutUrl(itemDisplayItem, screenScale, itemDisplayItem.mode.scaledImageMode)
                            if (url != null) {
                                picassoLruCache.subscribeBy { cache: LruCache ->
                                    val bitmap = cache.get(url.toString() + '\n') ?: cache.get(url.toString())
                                    if (bitmap != null) {
                                        imageView.imageView.setImageBitmap(bitmap)
                                    } else {
                                        // On a memory miss, the news cache is checked for this
                                        // exact URL. Its result is applied only while the token is
                                        // not cancelled.
                                        localAsyncImageProvider.existingImage(url).subscribeBy { (localImage) ->
                                            if (localImage != null && !cancelToken.isCancelled) {
                                                imageView.imageView.setImageBitmap(localImage)
                                            } else if (!cancelToken.isCancelled) {
                                                localAsyncImageProvider.largestImageIgnoringQueryParameters(url).subscribeBy { (potentialImageFromManifest) ->
                                                    if (potentialImageFromManifest != null && !cancelToken.isCancelled) {
                                                        imageView.imageView.setImageBitmap(potentialImageFromManifest)

                                                        if ((potentialImageFromManifest.width.toDouble() / potentialImageFromManifest.height.toDouble())
                                                            .almostEquals(imageView.imageView.width.toDouble() / imageView.imageView.height.toDouble())
                                                                .not()
                                                        ) {
                                                            imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                                                        }
                                                    }
                                                }
                                                picasso.subscribeBy { picassoObj ->
                                                    if (!cancelToken.isCancelled) {
                                                        // RGB_565 drops alpha and uses half the memory of
                                                        // ARGB_8888. The cancel token serves as the Picasso
                                                        // tag.
                                                        picassoObj.load(url.toString())
                                                            .config(Bitmap.Config.RGB_565)
                                                            .priority(Picasso.Priority.HIGH)
                                                            .tag(cancelToken)
                                                            .noFade()
                                                            .into(imageView.imageView,
                                                                object : Callback {
                                                                    override fun onSuccess() = Unit

                                                                    // Failures are only logged, and only when the view
                                                                    // has not been cancelled meanwhile.
                                                                    override fun onError(e: Exception) {
                                                                        if (!cancelToken.isCancelled) {
                                                                            Log.debug("Image loading failed: ${e.message}")
                                                                        }
                                                                    }
                                                                }
                                                            )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        is Image.ImageContent.Image -> {
                            imageView.imageView.setImageDrawable(itemContent.image)
                        }
                    }
                }
                is Rectangle -> {
                    // A gradient background uses a pooled gradient view, and a solid color uses a
                    // plain pooled view with its background set.
                    val rectangleView = when (val background = itemDisplayItem.background) {
                        is Background.Gradient -> {
                            viewPool.dequeueGradientView().also {
                                it.setGradient(
                                    startPoint = background.gradient.startPoint,
                                    endPoint = background.gradient.endPoint,
                                    type = background.gradient.type,
                                    colors = background.gradient.colors,
                                    locations = background.gradient.locations,
                                    colorMode = colorMode
                                )
                            }
                        }
                        is Background.Color -> {
                            viewPool.dequeueView().also {
                                it.setBackgroundColor(background.color.color(colorMode))
                            }
                        }
                    }
                    layout.addView(rectangleView)
                    rectangleView.setFrame(item.frame)
                }
                is Styling -> {
                    // A nested Styling item becomes a card view. Border, corner radius, clipping
                    // and elevation are all set on every use because the view is pooled.
                    val rectangleView = viewPool.dequeueStyleView()
                    rectangleView.setFrame(item.frame)
                    rectangleView.setCardBackgroundColor(itemDisplayItem.backgroundColor.color(colorMode))

                    val borderColor = itemDisplayItem.borderColor
                    val borderWidth = itemDisplayItem.borderWidth
                    // A border is applied only when both color and width are present. Otherwise
                    // the pooled view keeps the border values it already had.
                    if (borderColor != null && borderWidth != null) {
                        val width = borderWidth.toDouble()
                        rectangleView.borderColor = borderColor.color(colorMode)
                        rectangleView.borderWidth = width.toFloat().dpToPixels()
                    }

                    // Children are clipped only when corners are rounded, so they follow the
                    // rounded outline. Square cards let children and shadows overflow.
                    if (isAlmostZero(itemDisplayItem.cornerRadius).not()) {
                        rectangleView.radius = itemDisplayItem.cornerRadius.dpToPixels().toFloat()
                        rectangleView.clipChildren = true
                        rectangleView.clipToOutline = true
                        rectangleView.clipToPadding = true
                    } else {
                        rectangleView.radius = 0f
                        rectangleView.clipChildren = false
                        rectangleView.clipToOutline = false
                        rectangleView.clipToPadding = false
                    }

                    itemDisplayItem.shadow?.also {
                        // The shadow radius, in pixels, becomes the elevation. No shadow resets
                        // the elevation to 0.
                        rectangleView.elevation = it.radius.dpToPixels().toFloat()
                    } ?: run {
                        rectangleView.elevation = 0F
                    }

                    layout.addView(rectangleView)
                    // Children are laid out inside this card, so their frames are relative to it.
                    showItems(item.children, rectangleView, rowLayout, colorMode)
                }
                is Spacer -> Unit // nothing to lay out
                is Video -> {
                    val videoView = viewPool.dequeueVideoView()
                    with(videoView) {
                        setFrame(item.frame)
                    }
                    layout.addView(videoView)
                    when (val itemContent = itemDisplayItem.content) {
                        is Video.VideoContent.URL -> {
                            // The URL, the loop flag and the fallback images are handed to the
                            // pooled video view, which manages its own loading.
                            videoView.loadVideo(itemContent.url, itemDisplayItem.loop, itemDisplayItem.fallbackImages)
                        }
                    }
                }
            }
        }
    }

    // endregion

    // region Item Positioning

    /**
     * @return All the frames of item displays.
     */
    fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>> {
        // These are top-level frames in layout coordinates, grouped by row. In stickyOnly mode the
        // result is one row holding the sticky frame, or nothing.
        return itemRows().map { row ->
            row.map { item ->
                item.positionedItem.frame
            }
        }
    }

    // endregion

    fun dispose() {
        // After this call, methods that use context!! throw, and the banner height listener does
        // nothing.
        context = null
    }

    // region View Recycling

    /**
     * Called right before the given view is recycled for later reuse.
     */
    fun releaseView(view: NewsItemView, newsViewController: News3000ListController) {
        val item = view
        // A view that is still attached only logs an error here. Its children are returned to the
        // pool anyway.
        if (item.parent != null) {
            Log.error("view hast to be detached from its parent before releasing it")
        }
        // The children are copied to a list first, so the loop is not disturbed if returning a
        // child removes it from this view.
        for (child in item.children.toList()) {
            viewPool.returnViewHierarchy(child)
        }
    }

    // endregion

    private fun itemRows(): List<List<ListPositionedItem>> {
        // In stickyOnly mode every lookup sees at most one row holding the sticky item. Without a
        // sticky item, there are no rows at all.
        if (stickyOnly) {
            return layoutOutput.stickyItem?.let { listPositionedItem -> listOf(listOf(listPositionedItem)) } ?: listOf()
        }

        return layoutOutput.positionedItems
    }

    fun viewAt(index: NewsListIndex, newsViewController: News3000ListController): NewsItemView? {
        assertMainThread()

        val rows = itemRows()
        // An index that is out of range fails the assertion, and then returns null when assertions
        // do not stop execution.
        val item = rows.getOrNull(index.row)?.getOrNull(index.item)
        assertTrue(item != null)
        return when (item) {
            is ListPositionedItem.BannerAd -> makeBannerAdView(index, item)
            else -> item?.let { makeView(it) }
        }
    }

    fun updateWithLayoutOutput(layoutOutput: LayoutOutput) {
        // Existing views are not refreshed here. They show the new layout only when they are
        // rebuilt through viewAt.
        this.layoutOutput = layoutOutput
    }

    fun viewDidAppear() {}

    fun viewDidDisappear() {}
}

/**
 * The cache lookup runs in a coroutine on Dispatchers.Default, the bytes are decoded on the CPU
 * executor, and the result is delivered on the UI scheduler. A missing cache, a missing asset or
 * any error along the way becomes Optional(null) instead of an error.
 */
fun newsCacheImage(
    newsCacheSingle: Single<Optional<NewsCache>>,
    newsCacheBlock: suspend (NewsCache?) -> NewsCache.CachedAsset?,
): Single<Optional<Bitmap?>> = newsCacheSingle
    .flatMap { cacheOptional: Optional<NewsCache> ->
        coroutineSingle(CoroutineScope(Dispatchers.Default)) {
            // The block receives null when no news cache is available.
            Optional(value = newsCacheBlock(cacheOptional.value))
        }
    }
    .observeOn(Schedulers.from(ExecutorPool.cpuExecutor))
    .map { cacheResponse ->
        val data = cacheResponse.value?.data
        // Missing bytes throw here so onErrorReturn turns them into Optional(null). Bytes that
        // cannot be decoded give a null bitmap without any error.
        if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }
        else
            throw Exception("Not found in cache")
    }
    .map { bitmap -> Optional<Bitmap?>(value = bitmap) }
    .observeOn(UiScheduler.scheduler)
    .onErrorReturn { _ -> Optional(value = null) }

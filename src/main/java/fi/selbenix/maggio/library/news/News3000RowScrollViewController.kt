/*
 * Shows one row of news items side by side in a HorizontalScrollView whose only child is a
 * FrameLayout sized to hold every item frame. A weakly held delegate supplies the item views,
 * takes them back when they are removed, and chooses the row background. The expected order is
 * setRowData first, which stores the frames and sets the content width, then reloadItems, which
 * drops the current views and places a fresh view at each item's frame. prepareForReuse empties
 * the row and hands every view back to the delegate.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import androidx.annotation.ColorInt
import androidx.core.view.updateLayoutParams
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.LayoutSize
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.n3k.setFrame
import java.lang.ref.WeakReference

internal class News3000RowScrollViewController(context: Context) {
    /**
     * viewAt may return null to leave that slot empty, and releaseView receives each view this
     * controller removes.
     */
    interface News3000RowScrollViewControllerDelegate {
        fun itemFrames(controller: News3000RowScrollViewController): List<LayoutRect>

        fun viewAt(index: Int, controller: News3000RowScrollViewController): NewsItemView?

        fun releaseView(view: NewsItemView, controller: News3000RowScrollViewController)

        @ColorInt
        fun scrollableBackground(controller: News3000RowScrollViewController): Int?
    }

    private var row: List<LayoutRect> = listOf()
    var rowIndex: Int = 0
        private set

    /**
     * Views keyed by item index, so displayItem never adds a second view for the same slot.
     */
    private val views = mutableMapOf<Int, NewsItemView>()

    val scrollView = HorizontalScrollView(context)

    private val contentView = FrameLayout(context)

    /**
     * If the delegate has been collected, no views are added and removed views are not handed
     * back.
     */
    var delegate: WeakReference<News3000RowScrollViewControllerDelegate>? = null

    init {
        contentView.isScrollContainer = true
        contentView.clipChildren = false
        contentView.clipToPadding = false
        scrollView.addView(contentView)
        scrollView.isHorizontalScrollBarEnabled = false

        // The width stays 0 until setRowData sets the real content size.
        contentView.updateLayoutParams {
            height = ViewGroup.LayoutParams.MATCH_PARENT
            width = 0
        }
    }

    /**
     * Places the view at the frame from the stored row, so the index must lie inside the row given
     * to setRowData.
     */
    private fun displayItem(index: Int) {
        if (views[index] != null) return
        val delegate = delegate?.get() ?: return
        val view = delegate.viewAt(index, this) ?: return

        view.setFrame(row[index])
        views[index] = view
        contentView.addView(view)
    }

    private fun removeAllViews() {
        // Copies the views and clears the map before releasing them, so the map is already empty
        // while the delegate runs releaseView.
        val views = views.values.toList()
        this.views.clear()
        removeViews(views)
    }

    private fun removeViews(views: Collection<NewsItemView>) {
        views.forEach { view ->
            view.prepareForReuse()
            view.removeFromParent()
            delegate?.get()?.releaseView(view, this)
        }
    }

    private fun setContentSize(size: LayoutSize) {
        contentView.updateLayoutParams<FrameLayout.LayoutParams> {
            height = ViewGroup.LayoutParams.MATCH_PARENT
            // Frame sizes are in dp and are converted to pixels here.
            width = size.width.dpToPixels().toInt()
        }
    }

    val visibleIndexes: List<Int>
        get() {
            val rect = Rect()
            scrollView.getHitRect(rect)

            // Every item in the row is treated as visible
            return row.indices.toList()
        }

    fun prepareForReuse() {
        removeAllViews()
    }

    fun reloadItems() {
        removeAllViews()

        contentView.setBackgroundColor(
            delegate?.get()?.scrollableBackground(this) ?: Color.TRANSPARENT,
        )

        visibleIndexes.forEach { index ->
            displayItem(index)
        }
    }

    fun removeFromParent() {
        (scrollView.parent as? ViewGroup)?.removeView(scrollView)
    }

    fun setRowData(rects: List<LayoutRect>, rowIndex: Int) {
        this.row = rects.normalizeYOrigin()

        // The scroll position is reset only when a different row is assigned, so setting the same
        // row again keeps its horizontal offset.
        val rowChanged = rowIndex != this.rowIndex
        this.rowIndex = rowIndex

        var rowRect = LayoutRect.zero

        this.row.forEach { itemFrame ->
            rowRect = rowRect.union(itemFrame)
        }

        val size = rowRect.size

        // Take the x offset of the first item into account
        size.width += this.row.firstOrNull()?.x ?: 0.0

        setContentSize(size)

        if (rowChanged) {
            scrollView.scrollTo(0, 0)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setScrollingEnabled(enabled: Boolean) {
        // A later call replaces the touch listener, so repeated calls do not stack listeners.
        if (enabled) {
            scrollView.setOnTouchListener(null)
        } else {
            scrollView.setOnTouchListener(ScrollPreventingOnTouchListener())
        }
    }
}

/** The frames moved up so that the topmost one starts at y = 0, as they are laid out inside their row. */
private fun List<LayoutRect>.normalizeYOrigin(): List<LayoutRect> {
    // An empty list is returned unchanged; frames at y = 40 and y = 60 become y = 0 and y = 20.
    val minY = minOfOrNull { it.y } ?: return this
    return map { it.moving(0.0, -minY) }
}

/*
 * Adapts a ViewPager to the Swiper interface: its pages come from the data source, which it
 * listens to, and page changes go to the delegate as pan progress and as disappear/appear calls.
 * appearedPage holds the last reported page, so each page is reported once until another appears
 * or the data is reloaded. While swiping is off, touches are neither intercepted nor handled.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import fi.selbenix.swiper.Swiper

/**
 * The pages of [NewsArticleFragment]: a [ViewPager] over a [Swiper.DataSource] (the [NewsPagerAdapter]),
 * telling its [Swiper.Delegate] which page appears and disappears.
 */
internal class ArticleSwiperView(context: Context) : ViewPager(context), Swiper, Swiper.DataSource.Listener {

    var delegate: Swiper.Delegate? = null

    /** Swiping is off while the article (or a web view in it) asks for it, e.g. while it scrolls horizontally. */
    var isSwipingEnabled: Boolean = true

    /**
     * Setting a source registers this view as its listener and rebuilds all pages; setting null
     * leaves an empty pager.
     */
    var dataSource: Swiper.DataSource? = null
        set(value) {
            field = value
            value?.setListener(this)
            reloadData()
        }

    // Pages are made again on a reload and a removal; added pages leave the others where they are.
    private var recreatePages = false
    private var appearedPage = Swiper.INVALID_INDEX

    private val pagerAdapter = object : PagerAdapter() {
        override fun getCount(): Int = dataSource?.pageCount ?: 0

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // A page view the data source hands back again may still sit in another container, so
            // it is detached before it is added here.
            val view = dataSource?.getContentForPage(position, container.context) ?: View(container.context)
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            val view = item as View
            container.removeView(view)
            dataSource?.onDidRemovePage(view, position)
        }

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        // POSITION_NONE makes the ViewPager destroy and instantiate every page again on the next
        // update; POSITION_UNCHANGED keeps the existing page views.
        override fun getItemPosition(item: Any): Int = if (recreatePages) POSITION_NONE else POSITION_UNCHANGED

        override fun finishUpdate(container: ViewGroup) {
            super.finishUpdate(container)
            // Reset after the update that used it, so later insertions keep their pages.
            recreatePages = false
        }
    }

    init {
        adapter = pagerAdapter
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // On the last page there is no next page, so the delegate gets INVALID_INDEX as
                // the next index.
                val next = if (position + 1 < pageCount) position + 1 else Swiper.INVALID_INDEX
                delegate?.onPan(positionOffset, position, next)
            }

            override fun onPageSelected(position: Int) {
                pageAppeared(position)
            }
        })
    }

    private fun pageAppeared(position: Int) {
        // Repeats and positions outside the pages are ignored, e.g. currentItem 0 with an empty
        // source.
        if (position == appearedPage || position !in 0 until pageCount) return
        val previous = appearedPage
        appearedPage = position
        if (previous != Swiper.INVALID_INDEX) {
            delegate?.onPageDidDisappear(previous)
        }
        delegate?.onPageDidAppear(position)
    }

    // Swiper

    override fun reloadData() {
        recreatePages = true
        // Cleared so that pageAppeared below reports the current page again after the reload, even
        // when its index is unchanged.
        appearedPage = Swiper.INVALID_INDEX
        pagerAdapter.notifyDataSetChanged()
        pageAppeared(currentItem)
    }

    override fun getCurrentPageIndex(): Int = currentItem

    override fun setCurrentPageIndex(pageIndex: Int, animated: Boolean) {
        setCurrentItem(pageIndex, animated)
        // setCurrentItem can already report the page through onPageSelected; the position check in
        // pageAppeared keeps it from being reported twice.
        pageAppeared(currentItem)
    }

    override fun removePage(pageIndex: Int) {
        // The index is not used: the whole pager is rebuilt, since the indexes after the removed
        // page shift.
        reloadData()
    }

    override fun insertPage(pageIndex: Int) {
        // recreatePages stays false here, so the existing page views are kept and only the count
        // changes.
        pagerAdapter.notifyDataSetChanged()
        pageAppeared(currentItem)
    }

    override fun getPageCount(): Int = pagerAdapter.count

    // Swiper.DataSource.Listener

    override fun onDataChanged() {
        reloadData()
    }

    // Touches

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        isSwipingEnabled && super.onInterceptTouchEvent(event)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean =
        isSwipingEnabled && super.onTouchEvent(event)
}

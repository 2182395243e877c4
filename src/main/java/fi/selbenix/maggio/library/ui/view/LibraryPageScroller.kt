/*
 * Resets the scroll position of whichever page the view pager is showing.
 */
package fi.selbenix.maggio.library.ui.view

import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.ScrollableFragment

class LibraryPageScroller(private val viewPager: ViewPager, private val libraryPageAdapter: LibraryPageAdapter) {

    /**
     * Pages whose fragment is not a ScrollableFragment, or for which the adapter returns null, are
     * silently skipped.
     */
    fun scrollCurrentPageToTop() {
        (libraryPageAdapter.getFragmentAt(viewPager.currentItem) as? ScrollableFragment)?.resetScroll()
    }
}

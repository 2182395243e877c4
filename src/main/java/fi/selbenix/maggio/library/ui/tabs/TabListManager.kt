/*
 * Runs the tab drawer: it attaches a TabListAdapter to the drawer's RecyclerView, adds spacing
 * between tab groups and listens to the drawer's open and close events. The drawer is locked
 * closed, so the user cannot swipe it open and it opens only through openDrawer. While it is open
 * it is unlocked so it can be swiped shut, and it is locked again once closed. Picking a row calls
 * the callback and then closes the drawer.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

class TabListManager(private val listView: RecyclerView,
                     private val drawerLayout: DrawerLayout,
                     private val tabTitleProvider: TabTitleProvider,
                     layoutInflater: LayoutInflater,
                     private val callback : (index: Int) -> Unit)
    : DrawerLayout.DrawerListener {

    /**
     * The callback runs first, so the page switch starts before the drawer begins closing.
     */
    private val listAdapter = TabListAdapter(tabTitleProvider, layoutInflater) { index ->
        callback(index)
        closeDrawer()
    }

    init {
        // This keeps a manager that is created again for the same list from stacking spacing
        // decorations; the first decoration, which holds the first provider, stays in use.
        if (listView.itemDecorationCount == 0) {
            val itemDecoration = object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // For example, with groups A, A, B, row 1 gets the group-spacing bottom margin
                    // and row 0 gets none. The last row is skipped because it has no next row to
                    // compare.
                    val position = parent.getChildAdapterPosition(view)
                    if (position < tabTitleProvider.getCount() - 1) {
                        if (tabTitleProvider.getTabGroup(position) != tabTitleProvider.getTabGroup(position + 1)) {
                            outRect.bottom = parent.context.resources.getDimension(R.dimen.m_list_news_toc_vertical_group_spacing_margin).toInt()
                        } else {
                            outRect.bottom = 0
                        }
                    }
                }
            }

            listView.addItemDecoration(itemDecoration)
        }

        listView.adapter = listAdapter
        drawerLayout.addDrawerListener(this)
        // Starts locked closed; DrawerLayout still allows openDrawer to open a locked drawer.
        setAllowSwipe(false)
    }

    private fun closeDrawer() {
        // Closing only when open avoids a close call on a drawer that is already shut.
        if (drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.closeDrawer(listView)
        }
    }

    private fun setAllowSwipe(allowSwipe: Boolean) {
        if (allowSwipe) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    // region DrawerLayout.DrawerListener

    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerClosed(drawerView: View) {
        setAllowSwipe(false)
    }

    override fun onDrawerOpened(drawerView: View) {
        setAllowSwipe(true)
    }

    // endregion

    fun openDrawer(position: Int) {
        // Scrolls the current tab's row into view before the drawer slides in.
        listView.scrollToPosition(position)

        if (drawerLayout.isDrawerOpen(listView).not()) {
            drawerLayout.openDrawer(listView)
        }
    }
}

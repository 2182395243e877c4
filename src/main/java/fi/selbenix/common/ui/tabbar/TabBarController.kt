/*
 * Builds either a bottom navigation bar or a top tab layout, never both, from the tab list. It
 * keeps one TabFragment per tab added to the container and switches between them by hiding and
 * showing. A selection on either bar runs through selectTab and showTab: reselecting the current
 * tab pops it to its root, and any other tab goes through switchToTab. switchToTab then updates
 * the bar selection with its listener detached. The state shared across calls is currentFragment,
 * pages and currentTab, and onDestroyView clears it so later switches return early.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.Assertions

/**
 * The TabBarController is responsible for keeping all TabFragments alive (no view and no viewmodel instance) by
 * using hide/show methods. Beware that when recreated, the new TabFragment instances would have new instances of
 * ViewModel. Underlying fragments will also have calls to onCreate, especially since rotation may not destroy &
 * recreate the TabFragment. Application is responsible for handling this change.
 */
internal class TabBarController(
    private val activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomTabBar: BottomNavigationView?,
    private val topTabBar: TabLayout?,
    private val containerId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private val tabSelectionListener: TabSelectionListener?,
    private val showLabels: Boolean,
) {
    /**
     * The TabFragment now shown; the outgoing fragment that switchToTab hides and the target for
     * popToRoot and openFragment.
     */
    private var currentFragment: Fragment? = null
    /**
     * Looked up by each tab's index in tabs, so its order must match tabs; null after
     * onDestroyView.
     */
    private var pages: List<Fragment>? = null
    var currentTab: ITab? = null
        private set

    /**
     * Returns selectTab's result, so an item whose id matches no tab is not marked selected.
     */
    private val onItemSelectedListener = NavigationBarView.OnItemSelectedListener { item ->
        selectTab(item.itemId)
    }

    private val onTopTabBarItemSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            // The tag holds the tab id set in init; a tab without an Int tag is ignored.
            val itemId = tab.tag as? Int
            if (itemId != null) {
                selectTab(itemId)
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        // Tapping the already selected top tab resets that tab's navigation stack.
        override fun onTabReselected(tab: TabLayout.Tab) {
            popCurrentTabToRoot()
        }
    }

    init {
        Assertions.assertMainThread()
        // Exactly one bar must be given; otherwise check throws IllegalStateException.
        check((bottomTabBar != null) xor (topTabBar != null))
        if (bottomTabBar != null) {
            bottomTabBar.labelVisibilityMode =
                if (showLabels) LabelVisibilityMode.LABEL_VISIBILITY_LABELED else LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
            bottomTabBar.menu.clear()
            // The menu order is the tab's index; a tab with neither identifierInfo nor localInfo
            // gets no item.
            tabs.forEachIndexed { index, tab ->
                tab.identifierInfo?.let {
                    bottomTabBar.menu.add(Menu.NONE, tab.id, index, it.titleId).setIcon(it.iconId)
                } ?: run {
                    tab.localInfo?.let {
                        bottomTabBar!!.menu.add(Menu.NONE, tab.id, index, it.title).setIcon(it.icon)
                    }
                }
            }
            bottomTabBar.setOnItemSelectedListener(onItemSelectedListener)
        }
        if (topTabBar != null) {
            tabs.forEach { tab ->
                tab.identifierInfo?.let {
                    val titleId = it.titleId
                    val topTab = topTabBar.newTab()
                    topTab.setText(titleId)
                    topTab.tag = tab.id
                    // Only the first added tab is marked selected. The listener is registered
                    // afterwards, so this selection does not call selectTab.
                    topTabBar.addTab(topTab, topTabBar.tabCount == 0)
                } ?: run {
                    tab.localInfo?.let {
                        val topTab = topTabBar!!.newTab()
                        topTab.setText(it.title)
                        topTab.tag = tab.id
                        topTabBar!!.addTab(topTab, topTabBar!!.tabCount == 0)
                    }
                }
            }
            topTabBar.addOnTabSelectedListener(onTopTabBarItemSelectedListener)
        }
        // Runs after both bars are filled, so the updateTabBarIfNeeded call made by switchToTab
        // finds their items.
        configureTabs(tabs, initialTab)
    }

    private fun configureTabs(tabs: List<ITab>, initialTab: ITab) {
        val fragmentManager = this.fragmentManager ?: return
        // An empty manager means a fresh start. Otherwise the fragments the manager restored are
        // reused as pages.
        val fragments: List<Fragment> = if (fragmentManager.fragments.isEmpty()) {
            createTabs(tabs)
        } else {
            val tabFragments = fragmentManager.fragments
            if (currentFragment == null) {
                // The restored fragment that is not hidden is taken as the tab that was showing.
                currentFragment = tabFragments.firstOrNull { !it.isHidden }
            }
            tabFragments
        }
        pages = fragments
        val tabId = (currentFragment as? TabFragment)?.tabId
        if (tabId != null) {
            // first throws if the restored tab id matches no tab in the list.
            val tab = tabs.first { it.id == tabId }
            // Prevent popToRoot from being called
            showTab(tab, false)
        } else {
            showTab(initialTab)
        }
    }

    /**
     * Each fragment is added and hidden in its own commit, so none is visible until switchToTab
     * shows one.
     */
    private fun createTabs(tabs: List<ITab>): List<Fragment> {
        val fragmentManager = this.fragmentManager ?: return emptyList()
        val tabFragments = tabs.map {
            TabFragment.create(it.fragment(), it)
        }
        tabFragments.forEach { fragment ->
            // Added and hidden so that the fragment is kept alive
            fragmentManager.commit {
                add(containerId, fragment)
                hide(fragment)
            }
        }
        return tabFragments
    }

    fun onDestroyView() {
        currentFragment = null
        fragmentManager = null
        pages = null
    }

    private fun popCurrentTabToRoot() {
        val currentFragment = this.currentFragment ?: return
        if (currentFragment is TabFragment) {
            currentFragment.popToRoot()
        }
    }

    /**
     * Returns true only when a tab with this id exists, and only then is the listener notified.
     */
    private fun selectTab(itemId: Int): Boolean {
        tabs.firstOrNull { it.id == itemId }?.let { tab ->
            showTab(tab)
            tabSelectionListener?.onTabSelected(activity, tab)
            return true
        }
        return false
    }

    /**
     * For example, if tab A is current, showTab(A) pops A to its root. showTab(A, false) re-runs
     * switchToTab on A instead, and any other tab always switches.
     */
    private fun showTab(tab: ITab, popToRoot: Boolean = true) {
        if (tab == currentTab && popToRoot) {
            popCurrentTabToRoot()
        } else {
            switchToTab(tab)
        }
    }

    /**
     * The cast throws if no fragment is current or the current one is not a TabFragment.
     */
    fun openFragment(fragment: Fragment) {
        (currentFragment as TabFragment).replaceFragment(fragment, true)
    }

    fun popAllTabsToRoot() {
        pages?.forEach { fragment ->
            if (fragment is TabFragment) {
                fragment.popToRoot()
            }
        }
    }

    /**
     * Without a bottom bar this does nothing. With one, it throws if the bar's selected id matches
     * no tab.
     */
    fun checkTabBarState() {
        val bottomTabBar = this.bottomTabBar ?: return
        tabs.forEach {
            if (it.id == bottomTabBar.selectedItemId) {
                showTab(it)
                return
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    fun hasTab(tab: ITab): Boolean {
        return tab in tabs
    }

    fun switchToTab(tab: ITab) {
        val fragmentManager = this.fragmentManager ?: return
        val outgoing = currentFragment
        // This is -1 when the tab is not in the list, so getOrNull yields null and the method
        // returns without changes.
        val incomingPosition = tabs.indexOf(tab)
        val incoming = pages?.getOrNull(incomingPosition) ?: return
        fragmentManager.commit {
            if (outgoing != null) {
                hide(outgoing)
            }
            show(incoming)
        }
        currentFragment = incoming
        currentTab = tab

        // Tab visibility tracking
        if (incoming is TabVisibility) {
            (incoming).onTabVisibilityChanged(true)
        }
        // Re-showing the same fragment notifies it only as visible, never as hidden.
        if (outgoing is TabVisibility && outgoing != incoming) {
            (outgoing).onTabVisibilityChanged(false)
        }

        updateTabBarIfNeeded(incomingPosition)
    }

    /**
     * Each listener is removed while the selection is set in code, so the change does not re-enter
     * selectTab. For example, moving the top bar from position 0 to 2 selects tab 2 silently.
     */
    private fun updateTabBarIfNeeded(position: Int) {
        val topTabBar = this.topTabBar
        if (topTabBar != null && topTabBar.selectedTabPosition != position) {
            topTabBar.removeOnTabSelectedListener(onTopTabBarItemSelectedListener)
            topTabBar.getTabAt(position)?.select()
            topTabBar.addOnTabSelectedListener(onTopTabBarItemSelectedListener)
        }
        val bottomTabBar = this.bottomTabBar
        if (bottomTabBar != null) {
            val itemId = tabs[position].id
            if (bottomTabBar.selectedItemId != itemId) {
                bottomTabBar.setOnItemSelectedListener(null)
                bottomTabBar.selectedItemId = itemId
                bottomTabBar.setOnItemSelectedListener(onItemSelectedListener)
            }
        }
    }

    /**
     * Called after a user selection has shown the tab, never for switches made through switchToTab
     * alone.
     */
    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }
}

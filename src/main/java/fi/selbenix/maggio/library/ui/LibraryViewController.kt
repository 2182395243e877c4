/*
 * Builds the library's tab bar and moves it to requested tabs. Tabs come from the tab groups, one
 * per group, or, when there are no groups, a single tab that pages through every tab identifier. A
 * TabBarController is built while the object is created, and it starts on the tab index saved in
 * the companion object. Each tab selection writes that index back, so the next controller opens on
 * the same tab. showProduct and showTab find the group holding a tab, select it in the bottom bar,
 * and ask that group's swiper scroller to scroll to the tab.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.CurrentTabListHolderKt
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.news.SearchNewsFragment
import java.util.UUID

class LibraryViewController(
	activity: Activity,
	fragmentManager: FragmentManager,
	private val bottomTabBar: BottomNavigationView,
	bottomTabBarConfiguration: BottomTabBarConfiguration,
	private val tabConfigs: List<TabConfiguration>,
	private val tabGroups: List<TabGroupConfig>?,
	private val containsIssues: Boolean
) : TabBarController.TabSelectionListener {

    /**
     * Read from Provider on every access, so the value reflects the provider's state at that
     * moment.
     */
    internal val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack
    /**
     * Null while Provider.async or its bookmarks provider is not set; the single-tab list then
     * leaves out the bookmarks tab.
     */
    private val bookmarksProvider: BookmarksProvider?
        get() = Provider.async?.bookmarksProvider

    /**
     * getOrElse falls back to the first tab when the saved index is beyond the list, for example
     * index 3 with only two groups.
     */
    private var tabBarController: TabBarController = tabsFromGroups().let { tabs ->
        TabBarController(
	        activity = activity,
		    fragmentManager = fragmentManager,
		    bottomTabBar = bottomTabBar,
		    topTabBar = null,
		    containerId = R.id.m_library_content_view,
		    tabs = tabs,
		    initialTab = tabs.getOrElse(tabIndex) { tabs[0] },
		    tabSelectionListener = this,
		    showLabels = true)
    }

    init {
	    // Without groups there is only one tab, so the bottom bar is hidden instead of configured.
	    if (tabGroups == null) {
		    bottomTabBar.visibility = View.GONE
	    } else {
	        bottomTabBarConfiguration.configureBottomTabBar(bottomTabBar)
	    }
    }

    /**
     * Example: configs a and b, with issues and bookmarks present, give a, b, _bookmarks_,
     * _downloads_, _settings_. Settings is always added last.
     */
    private fun singleTabFromTabConfigs(): List<ITab> {
		val tabIds = ArrayList(tabConfigs.map { it.identifier })
        if (bookmarksProvider != null && containsIssues) {
            tabIds.add("_bookmarks_")
        }
        if (containsIssues) {
            tabIds.add("_downloads_")
        }
        tabIds.add("_settings_")
        // A transparent drawable is used as the icon.
        val backgroundColor = ColorDrawable(0)

        return listOf(
	        object : ITab {
		        override val localInfo: ITab.LocalInfo = ITab.LocalInfo("", backgroundColor)
		        override val identifierInfo: ITab.IdentifierInfo? = null
		        override val id: Int = 0

		        override fun fragment(): Fragment {
			        return LibrarySwiperFragment.create(tabIds, "_richie_library_")
		        }
	        }
        )
    }

    /**
     * Each group's tab id is its index in tabGroups, which is why showProduct and showTab can use
     * that index as selectedItemId.
     */
    private fun tabsFromGroups(): List<ITab> {
	    return tabGroups?.mapIndexed { index, tabGroupConfig ->
		    object : ITab {
			    override val localInfo: ITab.LocalInfo = ITab.LocalInfo(tabGroupConfig.name, assetPack?.getDrawable(tabGroupConfig.icon)  ?: ColorDrawable(0))
			    override val identifierInfo: ITab.IdentifierInfo? = null
			    override val id: Int = index

			    override fun fragment(): Fragment {
				    return when (tabGroupConfig.type) {
						TabGroupConfig.Type.GROUP -> LibrarySwiperFragment.create(tabGroupConfig.tabs ?: ArrayList(), tabGroupConfig.name)
				        TabGroupConfig.Type.EDITABLE_FEED -> LocalNews3000Fragment.create(tabGroupConfig.name)
				        // A SEARCH group must carry searchBaseUrl; otherwise creating its fragment
				        // throws.
				        TabGroupConfig.Type.SEARCH -> SearchNewsFragment.create(tabGroupConfig.searchBaseUrl!!, tabGroupConfig.name)
				        TabGroupConfig.Type.BOOKS-> BooksContainerFragment.create(tabGroupConfig.booksTabs ?: listOf())

				    }
			    }
		    }
	    } ?: singleTabFromTabConfigs()
    }

    private val fragmentPresenter: FragmentPresenter?
        get() = Provider.fragmentPresenter.value

    fun onDestroyView() {
        tabBarController.onDestroyView()
    }

	/**
	 * tab.id is the group index, stored so later controllers restore this tab.
	 */
	override fun onTabSelected(activity: Activity, tab: ITab) {
		tabIndex = tab.id
	}

    /**
     * The callback gets false when no tab config matches productId or no scroller is registered
     * for the group. Otherwise the scroller decides the result.
     */
    fun showProduct(productId: String, scrollToId: UUID, callback: (complete: Boolean) -> Unit) {
	    // The first config matching on productTag, productTags or secondaryProductTags wins.
	    val tabIdentifier = tabConfigs.firstOrNull {
		    it.productTag == productId ||
				    it.productTags?.contains(productId) == true ||
				    it.secondaryProductTags?.contains(productId) == true
	    }?.identifier
	    if (tabIdentifier != null) {
		    val group = tabGroups?.firstOrNull {
			    it.tabs?.contains(tabIdentifier) == true
		    }
	        if (group != null) {
		        // The 0 fallback is not reached here, because a non-null group implies non-null
		        // tabGroups.
		        val index = tabGroups?.indexOf(group) ?: 0
		        bottomTabBar.selectedItemId = index
		    }
		    // When no group contains the tab, null is passed, as in the single-tab layout.
		    val groupId = CurrentTabListHolderKt.groupIdOrDefault(group?.name)
		    (AutomaticNavigationController.INSTANCE.swiperScrollers[groupId])?.showTabFor(tabIdentifier, scrollToId, callback) ?: callback(false)
	    } else {
		    callback(false)
	    }
    }

	/**
	 * Same lookup as showProduct, but with no scroll target and no result. If no scroller is
	 * registered, nothing happens after the pop to root.
	 */
	fun showTab(tabId: String) {
		fragmentPresenter?.popToRoot()
		val group = tabGroups?.firstOrNull { it.tabs?.contains(tabId) == true }
		if (group != null) {
			val index = tabGroups?.indexOf(group) ?: 0
			bottomTabBar.selectedItemId = index
		}
		val groupId = CurrentTabListHolderKt.groupIdOrDefault(group?.name)
		(AutomaticNavigationController.INSTANCE.swiperScrollers[groupId])?.showTabFor(tabId)
	}

	companion object {
		/**
		 * Index of the last selected tab. It is shared across instances, so a newly
		 * created controller starts on the tab that was selected before.
		 */
		private var tabIndex: Int = 0
	}
}

/*
 * Runs a ViewPager of library tabs for one tab group. Construction builds the page adapter, a tab
 * configuration provider that reports back to this controller, and an optional tab navigation
 * controller, then restores the page last selected for the group. Page selection goes through a
 * page change listener that updates the front selection reporter, stores the position and expands
 * the app bar. Configuration updates replace the adapter's pages and recompute which tabs are
 * visible. Callers call onResume and onPause to register and unregister this instance as the
 * group's swiper scroller, and onSwiperDidAppear and onSwiperDidDisappear when the swiper's
 * visibility changes.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.ui.AutomaticNavigationController
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackers
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.LibraryViewPagerEventWriter
import fi.selbenix.maggio.library.ui.SwiperScroller
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.util.LocaleContext
import java.lang.ref.WeakReference
import java.util.UUID

class LibrarySwiperViewController(
    private val viewPager: ViewPager,
    private val appBar: AppBarLayout,
    private val localeContext: LocaleContext,
    private val tabs: List<String>,
    private val groupName: String,
    private val userProfile: UserProfile,
    fragmentManager: FragmentManager,
    private val context: Context,
    private val specialTabsConfiguration: SpecialTabsConfiguration,
    tabNavigationControllerFactory: (LibraryPageAdapter) -> TabNavigationController?
) :
    TabConfigurationProvider.UpdateListener,
    FrontTabTracker.Listener,
    SwiperScroller {

    companion object {
        /**
         * The map is shared by every instance and keyed by groupName, so a new controller for the
         * same group can restore the page. A value of -1 means no page is recorded or the pages
         * were reset.
         */
        private val selectedPagePosition = mutableMapOf<String, Int>()
    }

    private val libraryPageAdapter: LibraryPageAdapter
    private val tabConfigurationProvider: TabConfigurationProvider
    /**
     * This is nullable because the factory may return null, so every use goes through a safe call.
     */
    private var tabNavigationController: TabNavigationController?

    private var visibleTabs: List<String> = tabs
    private val libraryViewPagerEventWriter: LibraryViewPagerEventWriter

    private val frontSectionChangeNotifier = Provider.static.frontSectionChangeNotifier
    /**
     * The reporter is given the full tabs list, and its selectedTab is set from raw pager
     * positions.
     */
    private val sectionFrontSelectionReporter = SectionFrontSelectionReporter(tabs, Provider.static.sectionFrontVisibilityTracker)

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { /* ignored */ }

        override fun onPageSelected(position: Int) {
            sectionFrontSelectionReporter.selectedTab = position
            // For example, selecting page 2 stores 2 under groupName, so init and
            // onSwiperDidAppear can use it later.
            selectedPagePosition[groupName] = position
            appBar.setExpanded(true)
        }

        override fun onPageScrollStateChanged(state: Int) { /* ignored */ }
    }

    private fun hideTabs(): Boolean {
        // Zero or one tab hides the tab bar.
        return tabs.size < 2
    }

    private fun tabTitleProvider(): TabTitleProvider {
        if (hideTabs()) {
            // The title provider has one untitled item whose view is a transparent image, so the
            // bar has one empty entry.
            return object : TabTitleProvider {
                override fun getCount(): Int {
                    return 1
                }

                override fun getTabGroup(position: Int): TabGroup {
                    return TabGroup.TAB_GROUP_CENTER
                }

                override fun getTitle(position: Int): String {
                    return ""
                }

                override fun getTitleView(position: Int): View {
                    return ImageView(context).apply {
                        setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                    }
                }
            }
        } else {
            return libraryPageAdapter.tabTitleProvider
        }
    }

    override fun showTabFor(tabId: String) {
        val position = libraryPageAdapter.getItemPosition(tabId)
        // An unknown tab id is only logged; the pager stays where it is.
        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            return
        }
        viewPager.setCurrentItem(position, true)
    }

    override fun showTabFor(tabId: String, scrollingToId: UUID, callback: (Boolean) -> Unit) {
        val position = libraryPageAdapter.getItemPosition(tabId)
        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            callback(false)
            return
        }
        viewPager.setCurrentItem(position, true)
        // This takes the page object for the position from the adapter, so it can be checked for
        // issue scrolling.
        val selectedFragment = libraryPageAdapter.instantiateItem(viewPager, position)
        if (selectedFragment is IssueViewDisplayer) {
            // The scroll request runs 250 ms later on the main looper instead of right after
            // setCurrentItem.
            AndroidVersionUtils.mainLooperHandler().postDelayed(250) {
                selectedFragment.scrollToDisplayIssue(scrollingToId.toString(), callback)
            }
        } else {
            // A page that cannot display issues reports failure through the callback.
            callback(false)
        }
    }

    override fun onFrontTabChanged(tabId: String) {
        // The lookup uses visibleTabs, not tabs, so indexes match the configured pages. An id that
        // is not found does nothing.
        val index = visibleTabs.indexOf(tabId)
        if (index > -1) {
            viewPager.setCurrentItem(index)
        }
    }

    init {
        // The key is seeded only the first time a group is seen, so a position stored by an
        // earlier controller is kept.
        if (!selectedPagePosition.containsKey(groupName)) {
            selectedPagePosition[groupName] = -1
        }
        libraryPageAdapter = LibraryPageAdapter(
            localeContext,
            fragmentManager, context,
            object : LibraryPageAdapter.Callbacks {
                override fun onPagesChanged(reset: Boolean) {
                    tabNavigationController?.setViewPager(viewPager)
                    // A reset clears the stored position and jumps to page 0 without animation.
                    if (reset) {
                        selectedPagePosition[groupName] = -1
                        viewPager.setCurrentItem(0, false)
                    }
                }
            },
            groupName,
            userProfile.appConfig?.isEditionsSdkEnabled ?: false
        )
        // The provider receives only a weak reference to this listener.
        val weakReference = WeakReference<TabConfigurationProvider.UpdateListener>(this)

        // The adapter is attached before navigation setup and before the position restore, because
        // both work through the pager.
        viewPager.adapter = libraryPageAdapter

        tabConfigurationProvider = TabConfigurationProvider(
            userProfile,
            weakReference,
            tabs
        )
        tabNavigationController = tabNavigationControllerFactory(libraryPageAdapter)
        tabNavigationController?.setup(
            tabTitleProvider(),
            viewPager,
            pageChangeListener,
            userProfile.uiConfiguration,
            hideTabs()
        )
        // The tracker is registered under groupName so that front tab changes reach
        // onFrontTabChanged.
        val wrapper = FrontTabTracker()
        wrapper.addListener(this)
        FrontTabTrackers.set(groupName, wrapper)
        viewPager.addOnPageChangeListener(frontSectionChangeNotifier)

        // The stored values -1 and 0 both leave the pager on its first page. A stored 3 jumps to
        // page 3 without animation.
        val position = selectedPagePosition[groupName] ?: 0
        if (position > 0) {
            viewPager.setCurrentItem(position, false)
        }
        libraryViewPagerEventWriter =
            LibraryViewPagerEventWriter(tabConfigurationProvider)
        // This listener is added only after the restore, so the restoring setCurrentItem is not
        // reported to it. onSwiperDidAppear reports the page instead.
        viewPager.addOnPageChangeListener(libraryViewPagerEventWriter)
    }

    fun onPause() {
        // This removes the group's entry from the shared scroller registry while paused.
        AutomaticNavigationController.INSTANCE.swiperScrollers.remove(groupName)
    }

    fun onResume() {
        AutomaticNavigationController.INSTANCE.swiperScrollers[groupName] = this
        // The safe cast gives null when the adapter is not a LibraryPageAdapter. In that case no
        // page is resumed.
        val itemAt = (viewPager.adapter as? LibraryPageAdapter)?.getFragmentAt(viewPager.currentItem)
        if (itemAt != null) {
            itemAt.onResume()
        }
    }

    fun onSwiperDidAppear() {
        tabNavigationController?.setTabBarVisible(!hideTabs())
        val selectedPosition = selectedPagePosition[groupName] ?: 0

        // The reset marker -1 is reported as page 0. A stored 4 is reported as 4.
        val currentPosition = if (selectedPosition == -1) 0 else selectedPosition
        libraryViewPagerEventWriter.onPageSelected(currentPosition)
        sectionFrontSelectionReporter.swiperIsVisible = true
        (libraryPageAdapter.getFragmentAt(viewPager.currentItem) as? ContainerVisibilityListener)?.onContainerAppeared()
    }

    fun onSwiperDidDisappear() {
        sectionFrontSelectionReporter.swiperIsVisible = false
        (libraryPageAdapter.getFragmentAt(viewPager.currentItem) as? ContainerVisibilityListener)?.onContainerDisappeared()
    }

    override fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>) {
        // The adapter is updated before visibleTabs is recomputed. The filter keeps the order of
        // tabs: with tabs [a, b, c] and configurations for c and a, visibleTabs becomes [a, c].
        libraryPageAdapter.setTabConfigurations(tabConfigurations, specialTabsConfiguration)
        // Only tabs that have a configuration are visible.
        visibleTabs = tabs.filter { item ->
            tabConfigurations.any { config ->
                config.identifier == item
            }
        }

        RichieErrorReporting.addBreadcrumb("Found ${tabConfigurations.size} tab configurations for swiper with $groupName as group id")
        // The latest configurations for this group are stored in the shared holder under
        // groupName.
        CurrentTabListHolder.tabsConfiguration[groupName] = tabConfigurations
        sectionFrontSelectionReporter.tabConfigurations = tabConfigurations
    }
}

/*
 * Hosts a swipeable set of library tabs and adapts its top bar and pager to the app configuration.
 * Tab ids and a group id arrive in the arguments and are read in onCreate. onCreateView picks a
 * layout from the navigation mode, and onViewCreated builds a LibrarySwiperViewController around
 * the ViewPager. Pause, resume and tab visibility are then forwarded to that controller. A view
 * pinned to the bottom of the page (the delete items toolbar or the sticky container) is kept in
 * place by re-running the pager's coordinator behavior on page scroll and on layout changes.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.getCompatFragmentManager
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.CurrentTabListHolderKt
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfigKt
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperViewController
import fi.selbenix.maggio.library.ui.libraryswiper.TabNavigationController
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.view.ConfigurableScrollingViewBehavior
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.UIUtils
import io.reactivex.disposables.CompositeDisposable

class LibrarySwiperFragment : Fragment(), TabVisibility {
    companion object {
        private const val TAB_IDS_KEY = "TAB_IDS_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * Packs the tab id list and the nullable group id into the arguments bundle. onCreate and
         * createViewPagerViewController read them back, so they survive fragment recreation.
         */
        fun create(tabs: ArrayList<String>, tabGroupId: String?): LibrarySwiperFragment {
            val fragment = LibrarySwiperFragment()
            val args = Bundle()
            args.putStringArrayList(TAB_IDS_KEY, tabs)
            args.putString(TAB_GROUP_NAME_KEY, tabGroupId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Stays null if the fragment has no arguments. In that case createViewPagerViewController
     * returns null and no controller is ever built.
     */
    private var tabs: List<String>? = null
    private var librarySwiperViewController: LibrarySwiperViewController? = null
    private var viewPager: ViewPager? = null
    private var appBar: AppBarLayout? = null
    private val localeContext = Provider.static.localeContext
    private val appLogoProvider: AppLogoProvider = AppLogoProvider()
    private val disposeBag = CompositeDisposable()
    /**
     * Set when the fragment becomes visible before the controller exists. onResume replays the
     * visible signal once the controller may be ready.
     */
    private var pendingOnTabDidBecomeVisible = false
    private val userProfile = Provider.static.userProfile

    /**
     * View models made through this fragment's default factory get no creation extras, such as the
     * arguments bundle.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        this.tabs = args?.getStringArrayList(TAB_IDS_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val useCompactTabNavigator = resources.getBoolean(R.bool.m_use_compact_tab_navigator)
        // AUTO uses the compact layout only when the resource flag is true and the logo provider
        // has a drawable for the menu navigator. Otherwise it falls back to the tabbed layout.
        return when (navigationMode()) {
            NavigationMode.TABBED -> inflater.inflate(R.layout.m_library_swiper, container, false)
            NavigationMode.MENU -> inflater.inflate(R.layout.m_library_swiper_compact, container, false)
            NavigationMode.WITH_BUTTONS -> inflater.inflate(R.layout.m_library_swiper_buttons, container, false)
            NavigationMode.AUTO -> when {
                useCompactTabNavigator && appLogoProvider.appLogoDrawableForMenuTabNavigator != null -> {
                    inflater.inflate(R.layout.m_library_swiper_compact, container, false)
                }
                else -> inflater.inflate(R.layout.m_library_swiper, container, false)
            }
        }
    }

    override fun onDestroy() {
        // Disposes for good here, while onDestroyView only clears. This way the same bag can
        // collect subscriptions again when the view is recreated.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        disposeBag.clear()
        // Clearing viewPager and appBar makes adjustBottomPinnedViewMarginIfNeeded return false
        // for any call after the view is gone.
        viewPager?.removeOnPageChangeListener(toolbarAdjustingPageChangeListener)
        viewPager = null
        appBar = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        librarySwiperViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Delivers a visibility signal that arrived while librarySwiperViewController was still
        // null.
        if (pendingOnTabDidBecomeVisible) {
            onTabVisibilityChanged(true)
        }
        librarySwiperViewController?.onResume()
    }

    /**
     * When shown and the controller exists, it is told the swiper appeared and the pending flag is
     * cleared. Without a controller, the signal is only remembered. Hiding is forwarded only if a
     * controller exists.
     */
    override fun onTabVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            if (librarySwiperViewController != null) {
                librarySwiperViewController!!.onSwiperDidAppear()
                pendingOnTabDidBecomeVisible = false
            } else {
                pendingOnTabDidBecomeVisible = true
            }
        } else {
            librarySwiperViewController?.onSwiperDidDisappear()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Defaults to false when there is no app config. The same value drives the top bar here
        // and the pager behavior in createViewPagerViewController.
        val shouldHideHeaderOnScroll = userProfile.getAppConfig()?.hideHeaderOnScroll ?: false
        view.findViewById<ViewGroup>(R.id.library_top_bar)?.let { topBar ->
            UIUtils.enableHideBarOnScroll(topBar, shouldHideHeaderOnScroll, true)
        }

        // Only the buttons layout gets a configured top bar, with the front section buttons and
        // the logo as title. Its subscription goes into disposeBag, so it is cleared with the
        // view.
        if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            val topBarConfig = userProfile.getAppConfig()?.topBarConfig
            val appLogoPosition = userProfile.getAppConfig()?.appLogoPosition ?: AppLogoPosition.LEFT
            manageMiniplayer(setupTopBarInView(
                view = view,
                topBarConfig = topBarConfig,
                buttons = TopBarConfigKt.frontSectionButtons(topBarConfig),
                titleMode = TopBarTitleMode.Logo(appLogoPosition),
            )).disposeIn(disposeBag)
        }
        // May be null if the fragment is detached, has no tabs or has no view. Every lifecycle
        // forward uses a safe call, so that case does nothing.
        librarySwiperViewController = createViewPagerViewController(
            view.findViewById<ViewPager>(R.id.m_viewpager),
            hideHeaderOnScroll = shouldHideHeaderOnScroll
        )
    }

    /**
     * Alternates on every layout change: one call adjusts, the next is skipped, because the
     * adjustment itself triggers another layout pass. The flag flips even when no adjustment was
     * made.
     */
    private val onLayoutChangeListener = object : View.OnLayoutChangeListener {
        private var didJustModifyLayout = false // Prevent modifying layout multiple times simultaneously
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            if (!didJustModifyLayout) {
                adjustBottomPinnedViewMarginIfNeeded()
                // Skip the layout pass caused by the adjustment
                didJustModifyLayout = true
            } else {
                didJustModifyLayout = false
            }
        }
    }

    private val toolbarAdjustingPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) { }
        override fun onPageSelected(position: Int) { }
        // Fires repeatedly during a swipe, so the pinned view of the page coming into view is
        // re-checked on each scroll step.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            adjustBottomPinnedViewMarginIfNeeded()
        }
    }

    /**
     * Passed to ConfigurableScrollingViewBehavior as its hide-on-scroll block. For every page of
     * the pager, it sets a FrameLayout pinned view's bottom margin to the adjusted view's bottom.
     * For example, adjusted.bottom = 120 gives a 120 px margin. Other layout param types are left
     * unchanged. Reassigning layoutParams triggers a new layout.
     */
    private fun adjustBottomPinnedViewBehavior(parentView: ViewPager, adjusted: View) {
        parentView.children.forEach {
            findBottomPinnedView(it)?.let { bottomPinnedView ->
                bottomPinnedView.layoutParams = when (val layoutParams = bottomPinnedView.layoutParams) {
                    is FrameLayout.LayoutParams -> {
                        layoutParams.bottomMargin = adjusted.bottom
                        layoutParams
                    }
                    else -> layoutParams
                }
            }
        }
    }

    /**
     * The delete items toolbar takes precedence over the sticky container. findViewById searches
     * the view and its descendants and returns null if neither exists.
     */
    private fun findBottomPinnedView(parent: View): View? {
        return parent.findViewById(R.id.m_delete_items_toolbar)
            ?: parent.findViewById(R.id.m_sticky_view_container)
    }

    /**
     * Manually triggers the bottom margin recalculation of the bottom pinned view
     * (e.g. the delete items toolbar) whenever the bottom margin of the ViewPager changes
     * (while scrolling between pages or on collapse/expand of the app bar),
     * by calling onDependentViewChanged() of the ViewPager's behavior
     * (e.g. ConfigurableScrollingViewBehavior).
     */
    private fun adjustBottomPinnedViewMarginIfNeeded(): Boolean {
        // Every link must be present: pager, coordinator params, coordinator parent, app bar and
        // pinned view. Passing appBar as the dependency makes the behavior recompute as if the app
        // bar had moved. On the pager itself, the pinned view found is the first match among all
        // its pages.
        viewPager?.let { viewPager ->
            (viewPager.layoutParams as? CoordinatorLayout.LayoutParams)?.let { viewPagerLayoutParams ->
                (viewPager.parent as? CoordinatorLayout)?.let { parent ->
                    appBar?.let { appBar ->
                        findBottomPinnedView(viewPager)?.let { bottomPinnedView ->
                            if (bottomPinnedView.layoutParams is FrameLayout.LayoutParams) {
                                // Gravity must equal exactly Gravity.BOTTOM, so a combined value
                                // such as BOTTOM with CENTER_HORIZONTAL does not qualify. Hidden
                                // or zero-height views are skipped too.
                                if (bottomPinnedView.visibility == View.VISIBLE && bottomPinnedView.height != 0 && (bottomPinnedView.layoutParams as FrameLayout.LayoutParams).gravity == Gravity.BOTTOM) {
                                    viewPagerLayoutParams.behavior?.onDependentViewChanged(parent, viewPager, appBar)
                                    return true
                                }
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Reads the config on every call and treats a missing config or mode as AUTO.
     */
    private fun navigationMode(): NavigationMode = userProfile.getAppConfig()?.getNavigationMode() ?: NavigationMode.AUTO

    private fun createViewPagerViewController(viewPager: ViewPager, hideHeaderOnScroll: Boolean): LibrarySwiperViewController? {
        // Each guard returns null rather than throwing, leaving the fragment without a controller.
        val fragmentManager = getCompatFragmentManager() ?: return null // fragment not attached
        val context = this.context ?: return null // fragment not attached
        val tabs = this.tabs ?: return null
        val view = this.getView() ?: return null
        val appConfig = userProfile.getAppConfig()
        // Without a config, all three special tabs get a SpecialTabConfig of null and 0.
        val specialTabsConfig = appConfig?.specialTabsConfiguration ?: SpecialTabsConfiguration(
            bookmarks = SpecialTabConfig(null, 0),
            downloads = SpecialTabConfig(null, 0),
            settings = SpecialTabConfig(null, 0)
        )

        val tabLayout = view.findViewById<SlidingTabLayout>(R.id.m_sliding_tabs)
        val tabsMenuDrawer = view.findViewById<MenuTabNavigator>(R.id.m_tabs_menu_drawer)
        val appLogoView = view.findViewById<ImageView>(R.id.m_app_logo)
        // With buttons the logo is always LEFT for tab navigation, whatever the config says. The
        // top bar in onViewCreated still uses the configured position.
        val appLogoPosition =
            if (navigationMode() == NavigationMode.WITH_BUTTONS) {
                AppLogoPosition.LEFT
            } else {
                userProfile.getAppConfig()?.appLogoPosition ?: AppLogoPosition.LEFT
            }

        // The controller calls this with its own adapter. Tab navigation then scrolls the same
        // ViewPager through a LibraryPageScroller.
        val createTabNavigationControllerFn: (LibraryPageAdapter) -> TabNavigationController = { adapter ->
            LibraryPageScroller(viewPager, adapter)
            TabNavigationController(
                context,
                tabLayout,
                tabsMenuDrawer,
                appLogoView,
                LibraryPageScroller(viewPager, adapter),
                appLogoPosition,
                appLogoProvider,
                navigationMode()
            )
        }
        // Removed again in onDestroyView.
        viewPager.addOnPageChangeListener(toolbarAdjustingPageChangeListener)

        // The behavior gets the bottom-margin block only when hiding on scroll is enabled.
        // Otherwise it gets null.
        viewPager.layoutParams = (viewPager.layoutParams as? CoordinatorLayout.LayoutParams)?.also {
            it.behavior = ConfigurableScrollingViewBehavior(
                context = context,
                viewToConfigure = viewPager,
                hideBarOnScrollBehaviorBlock = if (hideHeaderOnScroll) {
                    { adjusted -> adjustBottomPinnedViewBehavior(viewPager, adjusted) }
                } else {
                    null
                }
            )
        }
        val appBar = view.findViewById<AppBarLayout>(R.id.appbar)

        // Stored after the behavior is installed. These fields are what
        // adjustBottomPinnedViewMarginIfNeeded and both listeners read.
        this.viewPager = viewPager
        this.appBar = appBar
        viewPager.addOnLayoutChangeListener(onLayoutChangeListener)

        // Every layout chosen in onCreateView must contain R.id.appbar, or the non-null assertion
        // throws. A null group id is resolved by groupIdOrDefault.
        return LibrarySwiperViewController(
            viewPager = viewPager,
            appBar = appBar!!,
            localeContext = localeContext,
            tabs = tabs,
            groupName = CurrentTabListHolderKt.groupIdOrDefault(arguments?.getString(TAB_GROUP_NAME_KEY)),
            userProfile = userProfile,
            fragmentManager = fragmentManager,
            context = context,
            specialTabsConfiguration = specialTabsConfig,
            tabNavigationControllerFactory = createTabNavigationControllerFn
        )
    }
}

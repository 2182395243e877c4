/*
 * Connects the library's ViewPager to one tab navigator: the SlidingTabLayout when present,
 * otherwise the MenuTabNavigator. Construction places the app logo at once. setup then builds a
 * TabNavigatorTheme from the UiConfiguration and hands the navigator its theme, tab titles, pager,
 * page-change listener and a tap-to-top hook. That hook scrolls the current page through the
 * LibraryPageScroller. When both navigators are null, the navigation calls do nothing.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.tabs.TabNavigator
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

class TabNavigationController(
    private val context: Context,
    private val slidingTabLayout: SlidingTabLayout?,
    private val menuTabNavigator: MenuTabNavigator?,
    private val appLogoView: ImageView?,
    private val libraryPageScroller: LibraryPageScroller?,
    private val appLogoPosition: AppLogoPosition,
    private val appLogoProvider: AppLogoProvider,
    private val navigationMode: NavigationMode?,
) {
    /**
     * Runs during construction, after the constructor properties are assigned, so the logo is in
     * place before any caller reaches setup.
     */
    init {
        configureUI()
    }

    private fun configureUI() {
        // With a sliding layout, the logo goes into appLogoView through adjustAppLogo. Without
        // one, the menu navigator is given the drawable itself, and only if appLogoProvider
        // supplies one. If both navigators are null, nothing is shown.
        if (slidingTabLayout != null) {
            adjustAppLogo(context, appLogoView, appLogoProvider, navigationMode, appLogoPosition, libraryPageScroller)
        } else {
            val appLogoDrawable = appLogoProvider.appLogoDrawableForMenuTabNavigator
            if (appLogoDrawable != null) {
                menuTabNavigator?.setAppLogo(appLogoDrawable, false)
            }
        }
    }

    /**
     * The sliding layout takes precedence when both exist. Both are vals, so every call resolves
     * to the same navigator.
     */
    private fun getNavigator(): TabNavigator? {
        return slidingTabLayout ?: menuTabNavigator
    }

    private fun getNavigatorTheme(configuration: UiConfiguration, useSafeCrop: Boolean): TabNavigatorTheme {
        val colorsConfiguration = configuration.colorsConfiguration
        // WITH_BUTTONS uses a fixed padding of 14 on top and bottom and ignores both the
        // configured paddings and useSafeCrop. Every other mode, including a null navigationMode,
        // takes the paddings from appUiConfiguration.
        return if (navigationMode == NavigationMode.WITH_BUTTONS) {
            TabNavigatorTheme(
                backgroundColor = colorsConfiguration.colorTabBarBackground.colorForCurrentTheme(context),
                selectedIndicatorColor = colorsConfiguration.colorTabBarIndicator.colorForCurrentTheme(context),
                selectedIndicatorThickness = configuration.tabBarSelectedIndicatorHeight,
                selectionViewBackgroundColor = configuration.colorsConfiguration.selectionViewBackgroundColor.colorForCurrentTheme(context),
                selectedItemTitleStyle = configuration.appUiConfiguration.tabBarSelectedItemTitleStyle,
                unselectedItemTitleStyle = configuration.appUiConfiguration.tabBarUnselectedItemTitleStyle,
                tabBarViewTopPadding = 14,
                tabBarViewBottomPadding = 14,
            )
        } else {
            TabNavigatorTheme(
                backgroundColor = colorsConfiguration.colorTabBarBackground.colorForCurrentTheme(context),
                selectedIndicatorColor = colorsConfiguration.colorTabBarIndicator.colorForCurrentTheme(context),
                selectedIndicatorThickness = configuration.tabBarSelectedIndicatorHeight,
                selectionViewBackgroundColor = configuration.colorsConfiguration.selectionViewBackgroundColor.colorForCurrentTheme(context),
                selectedItemTitleStyle = configuration.appUiConfiguration.tabBarSelectedItemTitleStyle,
                unselectedItemTitleStyle = configuration.appUiConfiguration.tabBarUnselectedItemTitleStyle,
                tabBarViewTopPadding = configuration.appUiConfiguration.tabBarViewTopPaddingDP,
                tabBarViewBottomPadding = if (useSafeCrop) 0 else configuration.appUiConfiguration.tabBarViewBottomPaddingDP,
            )
        }
    }

    /**
     * Only the sliding layout is shown or hidden; a menu navigator keeps its visibility.
     */
    fun setTabBarVisible(isVisible: Boolean) {
        slidingTabLayout?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Repoints the navigator at another pager without rebuilding the theme, titles or listeners
     * set in setup.
     */
    fun setViewPager(viewPager: ViewPager) {
        getNavigator()?.setViewPager(viewPager)
    }

    fun setup(
        titleProvider: TabTitleProvider,
        viewPager: ViewPager,
        onPageChangeListener: OnPageChangeListener,
        uiConfig: UiConfiguration,
        useSafeCrop: Boolean,
    ) {
        // The theme is computed once from uiConfig and the navigation mode, then passed to the
        // navigator before the titles and pager.
        val theme = getNavigatorTheme(uiConfig, useSafeCrop)
        getNavigator()?.setTheme(theme)
        getNavigator()?.setTabTitleProvider(titleProvider)
        getNavigator()?.setViewPager(viewPager)
        getNavigator()?.setOnPageChangeListener(onPageChangeListener)
        // The listener captures libraryPageScroller; when that is null, a tap to scroll to the top
        // has no effect.
        getNavigator()?.setTapToScrollToTopListener(object : TapToScrollToTopListener {
            override fun onTapToScrollToTop() {
                libraryPageScroller?.scrollCurrentPageToTop()
            }
        })
    }
}

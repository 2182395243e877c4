/*
 * Contract for a tab bar driven by a ViewPager. Its title source, theme and listeners come through
 * setters, and it declares no getters and no call order.
 */
package fi.selbenix.maggio.library.ui.tabs;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;

public interface TabNavigator {
  void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

  void setTabTitleProvider(TabTitleProvider provider);

  void setTapToScrollToTopListener(TapToScrollToTopListener listener);

  void setTheme(TabNavigatorTheme theme);

  void setViewPager(ViewPager viewPager);
}

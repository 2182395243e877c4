/*
 * Supplies the tab count and, for each position, a title, a title view and a TabGroup.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

public interface TabTitleProvider {
  int getCount();

  TabGroup getTabGroup(int position);

  String getTitle(int position);

  View getTitleView(int position);
}

/*
 * Three tab groups, left, center and right, with a cached EnumEntries list built from values().
 */
package fi.selbenix.maggio.library.ui.tabs;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TabGroup {
  TAB_GROUP_LEFT,
  TAB_GROUP_CENTER,
  TAB_GROUP_RIGHT;

  public static EnumEntries<TabGroup> getEntries() {
    return ENTRIES;
  }

  private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}

/*
 * Lists four layout modes: fill width, reduced height, fill width with extra height and less
 * reduced height. They are exposed through a cached EnumEntries list built from values().
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LatestEditionsViewLayoutMode {
  FILL_WIDTH,
  REDUCED_HEIGHT,
  FILL_WIDTH_EXTRA_HEIGHT,
  LESS_REDUCED_HEIGHT;

  public static EnumEntries<LatestEditionsViewLayoutMode> getEntries() {
    return ENTRIES;
  }

  private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}

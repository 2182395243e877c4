/*
 * Lists two row kinds, header then bookmark, with a Kotlin EnumEntries list built once from
 * values() and cached.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditionBookmarksFragmentViewType {
  HEADER,
  BOOKMARK;

  public static EnumEntries<EditionBookmarksFragmentViewType> getEntries() {
    return ENTRIES;
  }

  private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}

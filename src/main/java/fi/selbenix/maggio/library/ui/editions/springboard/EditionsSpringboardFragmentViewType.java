/*
 * Lists three view kinds, product, editorial header and edition, with ordinals 0 to 2. They are
 * exposed through an EnumEntries list built once from values().
 */
package fi.selbenix.maggio.library.ui.editions.springboard;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditionsSpringboardFragmentViewType {
  PRODUCT,
  EDITORIAL_HEADER,
  EDITION;

  public static EnumEntries<EditionsSpringboardFragmentViewType> getEntries() {
    return ENTRIES;
  }

  private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}

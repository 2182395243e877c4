/*
 * Lists three view kinds, latest edition, header and edition, with ordinals 0 to 2 in that order.
 * They are exposed through a cached EnumEntries list.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditionsProductFragmentViewType {
  LATEST_EDITION,
  HEADER,
  EDITION;

  public static EnumEntries<EditionsProductFragmentViewType> getEntries() {
    return ENTRIES;
  }

  private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}

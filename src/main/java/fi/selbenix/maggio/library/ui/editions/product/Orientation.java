/*
 * Package-private enum of portrait, landscape and an unknown fallback, with a cached EnumEntries
 * list.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum Orientation {
  PORTRAIT,
  LANDSCAPE,
  UNKNOWN;

  public static EnumEntries<Orientation> getEntries() {
    return ENTRIES;
  }

  private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}

/*
 * Lists two row kinds, header then edition, with a Kotlin EnumEntries list built once from
 * values() and cached.
 */
package fi.selbenix.maggio.library.ui.editions.downloads;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DownloadedEditionsFragmentViewType {
  HEADER,
  EDITION;

  public static EnumEntries<DownloadedEditionsFragmentViewType> getEntries() {
    return ENTRIES;
  }

  private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}

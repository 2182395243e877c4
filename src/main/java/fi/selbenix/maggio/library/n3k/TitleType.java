/*
 * Lists the kinds of group title: carousel, collection or small list group.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TitleType {
  CAROUSEL,
  COLLECTION,
  SMALL_LIST_GROUP;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  public static EnumEntries<TitleType> getEntries() {
    return $ENTRIES;
  }
}

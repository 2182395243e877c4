/*
 * Tells where an article sits: ungrouped, or inside a carousel, a collection or a small group.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ArticleGrouping {
    UNGROUPED,
    INSIDE_CAROUSEL,
    INSIDE_COLLECTION,
    INSIDE_SMALL_GROUP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ArticleGrouping> getEntries() {
        return $ENTRIES;
    }
}

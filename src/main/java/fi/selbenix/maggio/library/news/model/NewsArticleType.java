/*
 * Defines two article kinds, NORMAL and FEATURE. It builds one read-only list of them in
 * declaration order after the constants exist, and getEntries returns that list.
 */
package fi.selbenix.maggio.library.news.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum NewsArticleType {
    NORMAL,
    FEATURE;

    @NotNull
    private static final EnumEntries<NewsArticleType> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<NewsArticleType> getEntries() {
        return entries;
    }
}

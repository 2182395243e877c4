/*
 * Defines eight layout styles and builds their read-only list once, when the class loads.
 * getEntries returns that same list, so a style's index equals its ordinal, from BIG at 0 to NONE
 * at 7.
 */
package fi.selbenix.maggio.library.news.styles;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum NewsListCellLayoutStyle {
    BIG,
    FEATURED,
    SMALL,
    SMALL_GROUP_ITEM,
    FULL_WIDTH_TEXT,
    CAROUSEL_CARD,
    UNRECOGNIZED,
    NONE;

    @NotNull
    private static final EnumEntries<NewsListCellLayoutStyle> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<NewsListCellLayoutStyle> getEntries() {
        return entries;
    }
}

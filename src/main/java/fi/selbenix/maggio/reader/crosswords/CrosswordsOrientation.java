/*
 * Names the two directions a crossword answer can run, vertical or horizontal, and exposes them as
 * an EnumEntries list built once from values().
 */
package fi.selbenix.maggio.reader.crosswords;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CrosswordsOrientation {
    VERTICAL,
    HORIZONTAL;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

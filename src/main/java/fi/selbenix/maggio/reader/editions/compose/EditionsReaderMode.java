/*
 * Names the reader's two display modes, pages or grid, with an EnumEntries list built once from
 * values().
 */
package fi.selbenix.maggio.reader.editions.compose;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditionsReaderMode {
    Page,
    Grid;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

/*
 * Enumerates toggle setting kinds, with storage selection as its one constant, and caches the
 * constants as an EnumEntries list.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ToggleType {
    STORAGE_SELECTION;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

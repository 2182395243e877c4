/*
 * Lists the two screens, EDITOR and EMPTY_IDS_LIST, and exposes them as a Kotlin entries list.
 */
package fi.selbenix.maggio.library.localnews;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Screen {
    EDITOR,
    EMPTY_IDS_LIST;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<Screen> getEntries() {
        return $ENTRIES;
    }
}

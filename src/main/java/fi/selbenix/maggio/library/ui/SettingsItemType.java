/*
 * Enumerates the kinds of rows a settings list can hold, and caches its constants once as an
 * EnumEntries list returned by getEntries.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SettingsItemType {
    TOGGLE,
    APP_VERSION,
    BUTTON_GROUP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

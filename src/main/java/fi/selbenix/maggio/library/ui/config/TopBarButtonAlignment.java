/*
 * Three vertical alignments for top bar buttons, each paired with the lowercase string that
 * getStringValue returns, with the constants also cached as an EnumEntries list.
 */
package fi.selbenix.maggio.library.ui.config;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TopBarButtonAlignment {
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String stringValue;

    TopBarButtonAlignment(String stringValue) {
        this.stringValue = stringValue;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getStringValue() { return this.stringValue; }
}

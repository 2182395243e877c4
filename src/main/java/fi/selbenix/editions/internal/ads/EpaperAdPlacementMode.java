package fi.selbenix.editions.internal.ads;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * E-paper ad placement modes.
 */
public enum EpaperAdPlacementMode {
    /**
     * Ads are inserted into the e-paper by editors.
     */
    PREPLACED,
    /**
     * Ads are placed into the e-paper by the application.
     */
    DYNAMIC;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

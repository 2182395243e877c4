/*
 * Enumerates the states of an edition download: downloading, preparing for presentation,
 * completed, cancelled, or failed.
 */
package fi.selbenix.maggio.library.editions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditionDownloadState {
    DOWNLOADING,
    PREPARING_FOR_PRESENTATION,
    COMPLETED,
    CANCELLED,
    FAILED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

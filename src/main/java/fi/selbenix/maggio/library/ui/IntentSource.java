/*
 * Names the two sources an intent can come from and caches a Kotlin EnumEntries view of its
 * values.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum IntentSource {
    NOTIFICATION,
    UNIVERSAL_LINK;

    private static final EnumEntries<IntentSource> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<IntentSource> getEntries() {
        return ENTRIES;
    }
}

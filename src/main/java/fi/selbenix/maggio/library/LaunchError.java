/*
 * Enumerates launch failures, each carrying a string code. Related causes share a prefix with a
 * dotted suffix, as 103.1 to 103.3 do, and UNKNOWN uses -1. getEntries returns the EnumEntries
 * cached once from values().
 */
package fi.selbenix.maggio.library;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LaunchError {
    UNKNOWN("-1"),
    APP_CONFIG("100"),
    APP_CONFIG_404("100.1"),
    ASSET_PACK("101"),
    USER_TOKEN("102"),
    FIREBASE_ID_TIMEOUT("103.1"),
    FIREBASE_ID_RETRIEVING("103.2"),
    FIREBASE_ID_NULL("103.3");

    private final String code;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    LaunchError(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }

    public static EnumEntries<LaunchError> getEntries() {
        return $ENTRIES;
    }
}

/*
 * Defines two color modes, dark and light, with a Kotlin entries list.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ColorMode {
    DARK,
    LIGHT;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ColorMode> getEntries() {
        return $ENTRIES;
    }
}

/*
 * Two text case modes, upper-casing or passing text through, with the constants cached once as an
 * EnumEntries list.
 */
package fi.selbenix.maggio.library.ui.config;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CaseMode {
    UPPER, PASS_THROUGH;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

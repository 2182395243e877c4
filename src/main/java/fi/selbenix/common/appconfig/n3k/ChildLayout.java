/*
 * Two layouts for child elements. getEntries returns the Kotlin EnumEntries list, built once from
 * values().
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ChildLayout {
    LINEAR_VERTICAL,
    FLOW_HORIZONTAL;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ChildLayout> getEntries() {
        return $ENTRIES;
    }
}

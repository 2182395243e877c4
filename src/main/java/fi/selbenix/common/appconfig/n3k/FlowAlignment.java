/*
 * A single-value alignment enum. FlowAlignmentDeserializer builds it from an object key rather
 * than from a string name.
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FlowAlignment {
    CENTER;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<FlowAlignment> getEntries() {
        return $ENTRIES;
    }
}

/*
 * Left and right float sides. Through @SerializedName, Gson reads and writes them as the strings
 * "l" and "r" rather than the constant names.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FloatSide {
    @SerializedName("l")
    LEFT,
    @SerializedName("r")
    RIGHT;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<FloatSide> getEntries() {
        return $ENTRIES;
    }
}

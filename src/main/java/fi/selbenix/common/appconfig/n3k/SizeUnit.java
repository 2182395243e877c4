/*
 * Three size units. Through @SerializedName, Gson reads and writes them as the lower-case strings
 * "pt", "px" and "sp".
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SizeUnit {
    @SerializedName("pt")
    PT,
    @SerializedName("px")
    PX,
    @SerializedName("sp")
    SP;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SizeUnit> getEntries() {
        return $ENTRIES;
    }
}

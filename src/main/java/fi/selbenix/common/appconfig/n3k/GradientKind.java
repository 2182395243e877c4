/*
 * Gradient kinds, currently only LINEAR. Through @SerializedName, Gson reads and writes it as the
 * string "linear".
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum GradientKind {
    @SerializedName("linear")
    LINEAR;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<GradientKind> getEntries() {
        return $ENTRIES;
    }
}

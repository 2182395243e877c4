/*
 * Normal and italic font styles. Through @SerializedName, Gson reads and writes them as the
 * lower-case strings "normal" and "italic".
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FontStyle {
    @SerializedName("normal")
    NORMAL,
    @SerializedName("italic")
    ITALIC;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<FontStyle> getEntries() {
        return $ENTRIES;
    }
}

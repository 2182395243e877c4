/*
 * Names the ways an article view can be closed. Each constant carries a lowercase string value, so
 * CLOSE_BUTTON carries "close_button".
 */
package fi.selbenix.maggio.library.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ArticleCloseMode {
    CLOSE_BUTTON("close_button"),
    SECTION_NAME("section_name");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String value;

    private ArticleCloseMode(String value) {
        this.value = value;
    }

    public static EnumEntries<ArticleCloseMode> getEntries() {
        return $ENTRIES;
    }

    /**
     * Returns the string set in the constructor, not the constant's name.
     */
    public final String getValue() {
        return this.value;
    }
}

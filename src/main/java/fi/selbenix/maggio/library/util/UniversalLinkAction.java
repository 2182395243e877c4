/*
 * Lists the kinds of universal link handling, with NOT_HANDLED among them, and exposes them as
 * Kotlin EnumEntries.
 */
package fi.selbenix.maggio.library.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@SuppressWarnings({"unused"})
public enum UniversalLinkAction {
    ARTICLE_PRESENTED,
    EDITION_PRESENTED,
    SECTION_NAVIGATION,
    SIGN_IN,
    REGISTER_USER,
    PURCHASE_FLOW,
    NOT_HANDLED;

    // Built once from values(), so every getEntries call returns the same list in declaration
    // order.
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

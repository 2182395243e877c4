/*
 * Thirteen operators for expressions: four arithmetic, six comparison, logical AND and OR, and
 * nil-coalescing. getEntries returns the cached EnumEntries list.
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ExpressionOperator {
    ADDITION,
    SUBTRACTION,
    MULTIPLICATION,
    DIVISION,
    EQUALS,
    NOT_EQUALS,
    LT,
    GT,
    LTE,
    GTE,
    AND,
    OR,
    NIL_COALESCE;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ExpressionOperator> getEntries() {
        return $ENTRIES;
    }
}

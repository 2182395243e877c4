/*
 * A padding is either an expression tree or a fixed amount with a size unit.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ParsedPadding {
    data class Expression(val expr: ExpressionTreeNode) : ParsedPadding()
    data class Value(val amount: Double, val unit: SizeUnit): ParsedPadding()

    /**
     * Both accessors use safe casts, so each returns null when the padding is the other variant.
     */
    val asExpression: ParsedPadding.Expression?
        get() = this as? Expression

    val asValue: ParsedPadding.Value?
        get() = this as? Value
}

/*
 * Represents a text style given either as a literal style value or as an expression tree.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TextStyle {

    /**
     * Each accessor returns null when this instance is the other subtype.
     */
    val asExpression: Expression? get() = this as? Expression
    val asValue: Value? get() = this as? Value

    data class Expression(val expr: ExpressionTreeNode): TextStyle()

    data class Value(val value: TextStyleValue): TextStyle()
}

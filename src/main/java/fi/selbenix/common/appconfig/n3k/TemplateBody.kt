/*
 * Models a template body as exactly one of two variants, text style or expression.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TemplateBody {
    data class TextStyle(
        val textStyleTemplate: TextStyleTemplate
    ) : TemplateBody()

    data class Expression(
        val expr: ExpressionTreeNode
    ) : TemplateBody()

    /**
     * Yields null when this body is the TextStyle variant.
     */
    val asExpression
        get() = this as? Expression

    val asTextStyle
        get() = this as? TextStyle
}

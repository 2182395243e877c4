/*
 * Text content is exactly one variant: a source expression, nested TextNodes to concatenate, or a
 * join.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TextNodeContent {
    data class Source(val source: ExpressionTreeNode) : TextNodeContent()
    data class Concatenate(val concatenate: List<TextNode>) : TextNodeContent()
    data class Join(val join: TextNodeJoin) : TextNodeContent()
}

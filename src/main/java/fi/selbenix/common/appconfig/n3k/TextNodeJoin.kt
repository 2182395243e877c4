/*
 * Data holder pairing a list of text nodes with separator and source expression nodes.
 */
package fi.selbenix.common.appconfig.n3k

data class TextNodeJoin(
    val each: List<TextNode>,
    val separator: ExpressionTreeNode,
    val source: ExpressionTreeNode,
)

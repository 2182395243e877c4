/*
 * Holds an image source expression and an optional blurhash expression.
 */
package fi.selbenix.common.appconfig.n3k

data class FallbackImageNode(
    val source: ExpressionTreeNode,
    val blurhash: ExpressionTreeNode?
)

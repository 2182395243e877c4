package fi.selbenix.common.appconfig.n3k

internal data class FallbackImageNode(
    val source: ExpressionTreeNode,
    val blurhash: ExpressionTreeNode?
)

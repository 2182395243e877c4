package fi.selbenix.common.appconfig.n3k

internal data class ItemLayout(
    val conditional: ExpressionTreeNode,
    val content: StylingContentNode
)

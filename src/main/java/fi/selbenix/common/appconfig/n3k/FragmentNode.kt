package fi.selbenix.common.appconfig.n3k

internal data class FragmentNode(
    val includeIf: ExpressionTreeNode?,
    val source: ExpressionTreeNode
)

package fi.selbenix.common.appconfig.n3k

internal data class Sticky(val slot: ExpressionTreeNode, val reserveSpace: ExpressionTreeNode?)

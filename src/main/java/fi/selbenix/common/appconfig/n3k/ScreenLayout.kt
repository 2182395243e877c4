package fi.selbenix.common.appconfig.n3k

internal data class ScreenLayout(val conditional: ExpressionTreeNode, val content: ScreenLayoutContentNode)

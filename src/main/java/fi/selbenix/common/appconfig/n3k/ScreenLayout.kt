/*
 * Pairs a conditional expression tree with one block of layout content.
 */
package fi.selbenix.common.appconfig.n3k

data class ScreenLayout(val conditional: ExpressionTreeNode, val content: ScreenLayoutContentNode)

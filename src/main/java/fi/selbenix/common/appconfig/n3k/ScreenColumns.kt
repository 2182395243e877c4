/*
 * Holds three expression trees, for width, separator and sides, as immutable data.
 */
package fi.selbenix.common.appconfig.n3k

data class ScreenColumns(
    val width: ExpressionTreeNode,
    val separator: ExpressionTreeNode,
    val sides: ExpressionTreeNode,
)

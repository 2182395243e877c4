/*
 * Background colour, column settings and root width are each optional, so any may be null.
 */
package fi.selbenix.common.appconfig.n3k

data class ScreenLayoutContentNode(
    val backgroundColor: ExpressionTreeNode?,
    val columns: ScreenColumns?,
    val rootWidth: Double?,
)

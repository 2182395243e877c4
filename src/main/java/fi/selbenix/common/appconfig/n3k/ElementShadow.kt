/*
 * Shadow settings whose color, radius and both offsets are each an ExpressionTreeNode.
 */
package fi.selbenix.common.appconfig.n3k

data class ElementShadow(
    val color: ExpressionTreeNode,
    val radius: ExpressionTreeNode,
    val offsetX: ExpressionTreeNode,
    val offsetY: ExpressionTreeNode,
)

/*
 * Repeats container content over a source expression, with optional inclusion condition, width,
 * child layout and flow alignment.
 */
package fi.selbenix.common.appconfig.n3k

data class ForEachNode(
    val childLayout: ChildLayout?,
    val content: ContainerContentNode,
    val flowAlignment: FlowAlignment?,
    val includeIf: ExpressionTreeNode?,
    val source: ExpressionTreeNode,
    val width: ExpressionTreeNode?
)

/*
 * Shared by layout nodes, such as ImageNode, that may carry one or several tap targets.
 */
package fi.selbenix.common.appconfig.n3k

interface TappableNode {
    val tapTarget: ExpressionTreeNode?

    val tapTargets: List<ExpressionTreeNode>?
}

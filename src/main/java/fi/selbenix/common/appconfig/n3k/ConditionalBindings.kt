/*
 * Pairs a conditional expression tree with a list of name-to-expression maps.
 */
package fi.selbenix.common.appconfig.n3k

data class ConditionalBindings(
    val conditional: ExpressionTreeNode,
    val content: List<Map<String, ExpressionTreeNode>>
)

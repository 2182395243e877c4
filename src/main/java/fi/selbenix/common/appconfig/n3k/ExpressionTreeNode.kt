/*
 * Binary expression tree: each Operation joins two child nodes with an operator, and each Atom
 * wraps a leaf value.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeNode {
    data class Operation(val op: ExpressionOperator, val p1: ExpressionTreeNode, val p2: ExpressionTreeNode) : ExpressionTreeNode()
    data class Atom(val atom: ExpressionTreeAtom) : ExpressionTreeNode()


    val asOperation: Operation? get() = this as? Operation
    val asAtom: Atom? get() = this as? Atom
}

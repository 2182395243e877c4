/*
 * Accessor steps in a reference chain, each a name, index or call, linking to the next step
 * through specifier until null.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeReferenceSpecifier {
    /**
     * The when covers every subclass with no else branch, so adding a subclass requires adding a
     * branch here.
     */
    val isOptional: Boolean
        get() = when (this) {
            is Name -> optional
            is Index -> optional
            is Call -> optional
        }

    data class Name(val name: String, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()
    data class Index(val value: ExpressionTreeNode, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()
    data class Call(val parameters: ArrayList<ExpressionTreeNode>, val specifier: ExpressionTreeReferenceSpecifier?, val optional: Boolean = false) : ExpressionTreeReferenceSpecifier()


    val asName: Name? get() = this as? Name
    val asIndex: Index? get() = this as? Index
    val asCall: Call? get() = this as? Call
}

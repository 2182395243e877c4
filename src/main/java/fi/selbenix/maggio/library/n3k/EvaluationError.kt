/*
 * Defines the closed set of exceptions raised when evaluating expressions, and each case carries
 * the values that describe its failure. Because the class is sealed, a `when` over EvaluationError
 * can cover every case without an else branch.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import fi.selbenix.common.appconfig.n3k.FontStyle

sealed class EvaluationError : Exception() {
    data class BadExpressionType(val expression: ExpressionTreeNode, val expected: String, val actual: String) : EvaluationError()
    data class BadType(val expected: String, val actual: String) : EvaluationError()
    /**
     * Carries no data and is thrown by EvaluationNamespace.value when the name path has no
     * segments.
     */
    object EmptyName : EvaluationError()
    data class FontNotFound(val familyName: String, val style: FontStyle, val weight: Int) : EvaluationError()
    data class IncompleteValue(val type: Any, val field: String) : EvaluationError()
    data class IndexOutOfBounds(val indexable: List<Any?>, val index: Int) : EvaluationError() {
        /**
         * Reports only the index and the list size, not the list contents, so index 5 on a
         * 3-element list gives "Index 5 out of bounds on indexable of size 3".
         */
        override fun toString(): String {
            return "Index $index out of bounds on indexable of size ${indexable.size}"
        }
    }
    data class InvalidOperation(val operator: ExpressionOperator, val param1: Any, val param2: Any) : EvaluationError()
    data class MissingReferenceValue(val reference: ExpressionTreeReference) : EvaluationError()
    data class MissingSpecifierValue(val specifier: ExpressionTreeReferenceSpecifier) : EvaluationError()
    data class MissingValue(val node: ExpressionTreeNode) : EvaluationError()
}

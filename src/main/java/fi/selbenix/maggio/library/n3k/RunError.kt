package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * Represents a problem that could occur when evaluating a tree of N3K expressions
 */
sealed class RunError : Exception() {
    data class BadNumberOfArguments(
        val expected: Int,
        val actual: Int,
    ) : RunError()

    data class ParameterConversionFailure(
        val index: Int,
        val value: Any?,
        val expectedType: String,
    ) : RunError()

    data class ReturnValueConversionFailure(
        val value: Any?,
        val expectedType: String,
    ) : RunError()

    data class MissingRequiredValue(val expression: ExpressionTreeNode) : RunError()
}

/*
 * Pairs a conditional expression tree with a date format.
 */
package fi.selbenix.common.appconfig.n3k

data class ConditionalDateFormat(
    val conditional: ExpressionTreeNode,
    val dateFormat: DateFormat
)

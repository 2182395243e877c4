/*
 * A named reference, optionally followed by a chain of accessors.
 */
package fi.selbenix.common.appconfig.n3k

data class ExpressionTreeReference(val name: String, val specifier: ExpressionTreeReferenceSpecifier?)

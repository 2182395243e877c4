/*
 * Holds a slot expression tree and a reserve-space expression, which may be null.
 */
package fi.selbenix.common.appconfig.n3k

data class Sticky(val slot: ExpressionTreeNode, val reserveSpace: ExpressionTreeNode?)

/*
 * Helpers used during size calculation. They merge a tappable node's single and multiple tap
 * targets, evaluate an optional includeIf condition, test whether a date falls exactly on
 * midnight, and edit a namespace's "self" map in place.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TappableNode
import fi.selbenix.common.unsafeCast
import java.util.Calendar
import java.util.Date

internal fun TappableNode.collectTargets(): List<ExpressionTreeNode> {
    val single = tapTarget
    val multiple = tapTargets

    if (single != null && multiple != null) {
        Log.warn("Node $this has both tapTarget and tapTargets specified")
    }

    // When both are set, tapTargets wins and tapTarget is ignored after the warning. With neither
    // set, the result is an empty list.
    return multiple ?: single?.let { listOf(it) } ?: listOf()
}

internal fun evaluateIncludeIf(node: ExpressionTreeNode?, log: StylingLog, context: EvaluationContext): Boolean {
    // No conditional means assume that it is true.
    if (node == null) {
        return true
    }
    // Any exception is logged and treated as false, so a failing condition excludes the item
    // instead of propagating.
    return try {
        evaluateConditional(node, context)
    } catch (e: Exception) {
        log.warn("Error evaluating includeIf", e, mapOf("conditional" to node))
        false
    }
}

internal fun Date.isDateOnly(): Boolean {
    // Uses the default time zone, so the result depends on the device's zone. Milliseconds are not
    // checked.
    val calendar = Calendar.getInstance()
    calendar.time = this
    val hour = calendar.get(Calendar.HOUR_OF_DAY)
    val minute = calendar.get(Calendar.MINUTE)
    val second = calendar.get(Calendar.SECOND)
    return (hour == 0 && minute == 0 && second == 0)
}

internal fun <NS : EvaluationNamespaceWritable> NS.modifySelf(function: (MutableMap<String, Any?>) -> Unit) {
    // Does nothing when "self" is absent or is not a mutable map.
    val self = get("self") as? MutableMap<*, *> ?: return
    function(self.unsafeCast())
}

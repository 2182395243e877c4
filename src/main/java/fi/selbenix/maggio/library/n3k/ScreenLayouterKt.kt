/*
 * Turns screen layout expressions into concrete values. Conditionals are evaluated against a
 * namespace that exposes the view info as self.view along with the standard functions. Column
 * specs are evaluated into width, separator and sides. Failures during evaluation are logged and
 * become false or null instead of propagating.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import kotlin.math.ceil

internal const val MAX_COLUMNS = 2

internal fun evaluateConditional(
    expressionTree: ExpressionTreeNode,
    functionEnvironment: FunctionEnvironment,
    info: ViewInfo,
    log: StylingLog,
    function: (namespace: EvaluationNamespace) -> EvaluationContext
): Boolean {
    val self = mapOf(
        "view" to info
    )
    val namespace = mutableMapOf<String, Any?>()
    namespace["self"] = self
    namespace.putAll(makeStandardFunctions(functionEnvironment).values)
    val evaluationContext = function(MapNamespace(namespace))
    // Only the evaluation is guarded, so errors while building the namespace or context still
    // reach the caller.
    return try {
        evaluateConditional(expressionTree, evaluationContext)
    } catch (t: Throwable) {
        log.warn("Error evaluating screen layout conditional", t)
        false
    }
}

internal fun makeColumns(
    layout: ScreenLayout,
    log: StylingLog,
    context: EvaluationContext
): Columns? {
    // A layout without a columns spec yields no columns rather than an error.
    val columnSpec = layout.content.columns ?: return null
    return try {
        Columns(
            width = evaluateColumnValue(context, columnSpec.width),
            separator = evaluateColumnValue(context, columnSpec.separator),
            sides = evaluateColumnValue(context, columnSpec.sides)
        )
    } catch (cause: Throwable) {
        log.warn(
            "Failed to evaluate columns for screen layout",
            cause,
            mapOf("screenLayout.content" to layout.content)
        )
        null
    }
}

/**
 * An expression that evaluates to null counts as 0.0.
 */
private fun evaluateColumnValue(context: EvaluationContext, expr: ExpressionTreeNode): Double =
    evaluate(expr, context)?.forceAsDouble() ?: 0.0

// -------------------------------------------------------------------------------------------------

internal fun makeRound(scale: Double): (Double) -> Double {
    require(scale != 0.0)
    val inverseScale = 1 / scale
    return {
        val sign = if (it > 0.0) 1.0 else -1.0
        // Rounds away from zero to a multiple of 1/scale. With scale 2, input 1.2 gives
        // ceil(2.4)=3, so 1.5, and -1.2 gives -1.5.
        sign * inverseScale * ceil((sign * it) / inverseScale)
    }
}

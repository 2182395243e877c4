package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.EvaluationNamespace
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace
import fi.selbenix.maggio.library.n3k.evaluate

/**
 * `lastWhere` expects two parameters:
 * 1. An array.
 * 2. An expression.
 *
 * The expression is evaluated once for every item in the array, in reverse order. During this
 * evaluation, an additional namespace named "element" is added to the evaluation context,
 * containing the current element. The result of the `lastWhere` call is the first (i.e., last in
 * the list) item that matches the expression. If there is no such item, the result is `null`.
 */
internal object LastWhere : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }

        val elements = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        if (elements !is List<*>) {
            throw RunError.ParameterConversionFailure(0, elements, "List<*>")
        }

        val elementNamespaces: List<EvaluationNamespace> = elements.map {
            it?.let { element -> asNamespace(element) } ?: throw RunError.ParameterConversionFailure(
                0,
                elements,
                "List<EvaluationNamespace>"
            )
        }

        for (element in elementNamespaces.reversed()) {
            val localContext =
                context.withOverlayNamespace(MapNamespace(mapOf("element" to element)))
            val result = evaluate(args[1], localContext)
            if (result !is Boolean) {
                throw RunError.ReturnValueConversionFailure(result, Boolean::class.toString())
            }

            if (result) {
                return element
            }
        }
        return null
    }
}

/*
 * Picks one of two expressions by a Boolean condition. Only the chosen branch is evaluated,
 * because the macro receives unevaluated expression nodes.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

internal object If : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 3) {
            throw RunError.BadNumberOfArguments(3, args.size)
        }

        // A null condition is an error rather than false and is reported with its unevaluated
        // node. Any other non-Boolean value is a conversion failure of argument 0.
        val condition = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        if (condition !is Boolean) {
            throw RunError.ParameterConversionFailure(0, condition, Boolean::class.toString())
        }

        return evaluate(
            if (condition) {
                args[1]
            } else {
                args[2]
            },
            context,
        )
    }
}

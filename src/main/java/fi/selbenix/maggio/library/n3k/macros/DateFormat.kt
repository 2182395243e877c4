/*
 * Formats a date value with a format given by the script. It evaluates both argument expressions
 * itself and hands the formatting to the context's date formatters. Argument 0 is evaluated and
 * type-checked before argument 1 is evaluated, so a bad date stops evaluation early. Argument
 * problems throw this object's own Error types, while formatting failures are only logged and
 * yield null.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.evaluate
import java.util.Date

internal object DateFormat : Macro {
    /**
     * Errors for bad arguments, kept separate from the RunError types thrown by the other
     * functions and macros here.
     */
    sealed class Error : Exception() {
        class BadNumberOfArguments(val count: Int) : Error()
        class MissingArgumentValue(val index: Int) : Error()
        class BadArgumentType(val index: Int, expected: String, actual: String) : Error()
    }

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw Error.BadNumberOfArguments(args.size)
        }

        val dateValue = evaluate(args[0], context) ?: throw Error.MissingArgumentValue(0)
        val date = dateValue as? Date ?: throw Error.BadArgumentType(
            0,
            Date::class.simpleName ?: "(unnamed type)",
            dateValue::class.simpleName ?: "(unnamed type)"
        )
        val formatValue = evaluate(args[1], context) ?: throw Error.MissingArgumentValue(1)
        val formatString = formatValue as? String ?: throw Error.BadArgumentType(
            1,
            String::class.simpleName ?: "(unnamed type)",
            formatValue::class.simpleName ?: "(unnamed type)"
        )

        // Any Throwable from formatDate is logged and becomes a null result, so callers see null
        // instead of an exception.
        val formatted = try {
            context.dateFormatters.formatDate(
                date,
                dateOnlyDate = false,
                formatReference = formatString,
                context = context
            )
        } catch (t: Throwable) {
            Log.warn("Error formatting date: $t")
            null
        }

        return formatted
    }
}

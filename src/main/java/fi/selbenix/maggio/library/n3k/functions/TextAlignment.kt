/*
 * Converts a single script argument naming an alignment into the matching TextAlignment constant,
 * and passes null through unchanged.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

internal val textAlignmentFunc =
    object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }

            if (args[0] == null) {
                // Natural propagation of nulls.
                return null
            }

            // Matching is exact and case-sensitive, so "Left" or any non-string argument ends up
            // as null here.
            val enumRepresentation =
                when (args[0]) {
                    "left" -> TextAlignment.LEFT
                    "center" -> TextAlignment.CENTER
                    "right" -> TextAlignment.RIGHT
                    "justified" -> TextAlignment.JUSTIFIED
                    else -> null
                }
            // An unmatched value is reported as a conversion failure of argument 0, so "middle"
            // throws rather than falling back to a default.
            return enumRepresentation ?: throw RunError.ParameterConversionFailure(
                0,
                args[0],
                TextAlignment::class.toString()
            )
        }
    }

/*
 * Formats an integer as a decimal string left-padded with zeros, taking the value and the minimum
 * width as two arguments that are converted and checked in that order.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

/**
 * The width is a minimum, not a limit: (7, 3) gives "007" and (1234, 2) gives "1234". The sign
 * counts toward the width, so (-5, 3) gives "-05".
 */
private fun zeroPad(value: Int, width: Int): String = "%0${width}d".format(value)

internal val zeroPadFunc =
    object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 2) {
                throw RunError.BadNumberOfArguments(2, args.size)
            }

            val value = numberAsInt(args[0])
                ?: throw RunError.ParameterConversionFailure(
                    0,
                    args[0],
                    Int::class.toString(),
                )
            val width = numberAsInt(args[1])
                ?: throw RunError.ParameterConversionFailure(
                    1,
                    args[1],
                    Int::class.toString(),
                )

            return zeroPad(value.toInt(), width.toInt())
        }
    }

/*
 * Script functions that build color values: one wraps a single color in ColorVariants, one passes
 * two colors to ColorVariants in order, and one copies a color's red, green and blue with a new
 * alpha. Each checks its argument count first. It then sends every color argument through
 * colorFromAny, which accepts packed ints, strings, Color objects or DisplayColorVariants. A null
 * from colorFromAny becomes a ParameterConversionFailure carrying the argument index and the
 * expected type name.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble
import fi.selbenix.maggio.library.n3k.parseColor

/**
 * A null argument returns null before any conversion, so only non-null values that cannot be
 * converted raise an error.
 */
val colorSingleFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }

        val arg0 = args[0] ?: return null
        val c = colorFromAny(arg0) ?: throw RunError.ParameterConversionFailure(
            0,
            arg0,
            fi.selbenix.common.appconfig.n3k.Color::class.toString(),
        )

        return ColorVariants.single(c)
    }
}

val colorLightDarkFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }

        // Unlike the single-color function, a null here is not passed through: colorFromAny
        // returns null for it and the call fails with a conversion error.
        val arg0 = args[0]
        val c0 = colorFromAny(arg0) ?: throw RunError.ParameterConversionFailure(
            0,
            arg0,
            fi.selbenix.common.appconfig.n3k.Color::class.toString(),
        )
        val arg1 = args[1]
        val c1 = colorFromAny(arg1) ?: throw RunError.ParameterConversionFailure(
            1,
            arg1,
            fi.selbenix.common.appconfig.n3k.Color::class.toString(),
        )

        return ColorVariants(c0, c1)
    }
}

val colorWithAlphaFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }

        val arg0 = args[0]
        val c = colorFromAny(arg0) ?: throw RunError.ParameterConversionFailure(
            0,
            arg0,
            fi.selbenix.common.appconfig.n3k.Color::class.toString(),
        )
        val arg1 = args[1]
        // Alpha comes from asDouble unchanged; the first color's own alpha is discarded.
        val a = arg1?.let(::asDouble) ?: throw RunError.ParameterConversionFailure(
            1,
            arg1,
            Double::class.toString(),
        )

        return Color(c.red, c.green, c.blue, a)
    }
}

// Integer colors are packed as RGBA, one byte per channel
private fun colorFromInt(i: Int): Color {
    // Masking with 0xFF after each arithmetic shift keeps sign bits out; for 0xFF000080 this gives
    // red 1.0, green 0.0, blue 0.0 and alpha 128/255, about 0.502.
    val r: Double = (i shr 24 and 0xFF).toDouble() / 255.0
    val g: Double = (i shr 16 and 0xFF).toDouble() / 255.0
    val b: Double = (i shr 8 and 0xFF).toDouble() / 255.0
    val a: Double = (i and 0xFF).toDouble() / 255.0
    return Color(r, g, b, a)
}

fun colorFromAny(
    o: Any?,
): fi.selbenix.common.appconfig.n3k.Color? {
    // For DisplayColorVariants only the light value is unpacked; any other type yields null, which
    // callers report as a conversion failure.
    return when (o) {
        null -> null
        is Int -> colorFromInt(o)
        is String -> parseColor(o)
        is fi.selbenix.common.appconfig.n3k.Color -> o
        is DisplayColorVariants -> colorFromInt(o.light)
        else -> null
    }
}

/*
 * Turns a configured text style into a DisplayTextStyle that carries a concrete color and a
 * measured font. A configured style is either a literal value or an expression evaluated against
 * the context. Both routes end in the value-based make, unless the expression already yields a
 * DisplayTextStyle. That builder resolves the color, evaluates the size, and obtains a font
 * descriptor and its metrics. Whenever a step fails, it logs a warning and returns null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleValue

/**
 * The spacing and height fields stay unevaluated expression nodes, copied as they are from the
 * source value.
 */
data class DisplayTextStyle(
    val source: TextStyleValue?,

    val alignment: TextAlignment,
    val font: MeasuredFontDescriptor,

    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,

    val color: DisplayColorVariants,
) {

    internal companion object {
        fun make(
            specTextStyle: TextStyle,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext
        ): DisplayTextStyle? {
            // A literal value goes straight to the value-based builder; only the expression form
            // needs evaluating first.
            return when (specTextStyle) {
                is TextStyle.Value -> make(specTextStyle.value, log, typefaceMetrics, context)
                is TextStyle.Expression -> {
                    val value = specTextStyle.expr.evaluate(context)
                    // The evaluated result may be a finished DisplayTextStyle, passed through
                    // unchanged, or a TextStyleValue that still needs building; anything else,
                    // including null, is logged and rejected.
                    when (value) {
                        null -> {
                            log.warn(
                                "Text style expression value was not a TextStyleValue",
                                context = mapOf("value" to (value ?: "(null)"))
                            )
                            null
                        }

                        is DisplayTextStyle -> value
                        is TextStyleValue -> make(value, log, typefaceMetrics, context)
                        else -> {
                            log.warn(
                                "Text style expression value was not a TextStyleValue",
                                context = mapOf("value" to value)
                            )
                            null
                        }
                    }
                }
            }
        }

        fun make(
            textStyleValue: TextStyleValue,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext
        ): DisplayTextStyle? {
            // Tags every log message in this build with the source value; the finally block pops
            // it, so each early return and each caught exception leaves the log context as it was.
            log.addContextKey("textStyleValue", textStyleValue)
            try {
                // An inline color value wins over a reference. The as? cast binds only to the
                // reference branch, so a namespace entry that is not DisplayColorVariants becomes
                // null and the style is rejected below.
                val color = textStyleValue.color.asValue?.let { specDisplayColorVariants ->
                    DisplayColorVariants.specColors(specDisplayColorVariants.variants)
                } ?: textStyleValue.color.asRef?.let { spectRef ->
                    // An empty reference resolves to nothing
                    if (spectRef.reference.isNotEmpty()) context.namespace.value(spectRef.reference) else null
                } as? DisplayColorVariants

                if (color == null) {
                    log.warn("Didn't find color in text style")
                    return null
                }

                // Size is the only expression evaluated here; a null result stops the build.
                val size = textStyleValue.size.evaluate(context)?.forceAsDouble()
                if (size == null) {
                    log.warn("Didn't find valid size in text style")
                    return null
                }

                // The fonts lookup receives the whole style value together with the evaluated
                // size.
                val fontDescriptor = context.fonts.fontDescriptor(textStyleValue, size)
                if (fontDescriptor == null) {
                    log.warn("Could not create font descriptor from text style")
                    return null
                }
                // The metrics are paired with the descriptor in a MeasuredFontDescriptor without a
                // null check.
                val fontMetrics = typefaceMetrics.metricsForFontDescriptor(fontDescriptor)

                return DisplayTextStyle(
                    source = textStyleValue,
                    alignment = textStyleValue.alignment,
                    extraHeight = textStyleValue.extraHeight,
                    font = MeasuredFontDescriptor(
                        fontDescriptor,
                        fontMetrics
                    ),
                    letterSpacing = textStyleValue.letterSpacing,
                    lineHeightMultiplier = textStyleValue.lineHeightMultiplier,
                    lineSpacing = textStyleValue.lineSpacing,
                    color = color,
                )
            } catch (e: Exception) {
                // Any exception from evaluation or lookups is logged with its cause and turned
                // into null, like the other failure paths.
                log.warn("Caught an exception trying to create a DisplayTextStyle", e)
                return null
            } finally {
                log.popContext()
            }
        }
    }
}

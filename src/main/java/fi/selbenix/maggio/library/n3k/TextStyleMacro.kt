package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ColorVariantsOrReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleTemplate
import fi.selbenix.common.appconfig.n3k.TextStyleValue

internal data
class TextStyleMacro(val template: TextStyleTemplate, val templateParams: List<String>): Macro {
    private fun badType(source: ExpressionTreeNode, value: Any, expected: String): Nothing =
        throw EvaluationError.BadExpressionType(source, value.toString(), expected)

    private fun incomplete(propName: String): Nothing =
        throw EvaluationError.IncompleteValue(TextStyleTemplate::class, propName)

    private
    inline
    fun <reified T: Any> readTemplate(
        evaluate: EvaluationFun,
        read: (TextStyleTemplate) -> ExpressionTreeNode?,
        cast: (Any) -> T?,
        expected: String = T::class.toString()
    ): T? {
        val node = read(template) ?: return null
        val value = evaluate(node) ?: throw EvaluationError.MissingValue(node)
        return cast(value) ?: badType(node, expected, value::class.toString())
    }

    override
    fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any {
        // Create a context for templated parameters
        val templateParamsContext = context.withOverlayNamespace(MapNamespace(
            templateParams.zip(args.map { evaluate(it, context) }).toMap(),
        ))
        val evaluate: EvaluationFun = { evaluate(it, templateParamsContext) }

        // Create a context for text alignments, these shadow templated params
        val textAlignmentContext =
            templateParamsContext.withOverlayNamespace(TemplatesKt.textAlignmentsNamespace.value)

        // In most cases the TextStyle can be found from context (e.g. the value is a reference),
        // however this remains optional, we can also fill in a TextStyle from scratch.
        val base = template.base
        val source: TextStyleValue? = if (base != null) {
            val value = evaluate(base) ?: throw EvaluationError.MissingValue(base)
            if (value is EvaluationNamespaceTextStyleWrapper) {
                value.textStyle.source
            } else {
                // NOTE: This catches null valued resolved typed references, that probably won't
                // happen because we should get exceptions in such case during the resolving phase.
                ((value as? TextStyle.Value)
                    ?: badType(base, "TextStyle or wrapper", value::class.toString())).value
            }
        } else {
            null as TextStyleValue?
        }

        // Here are the "production values", by scanning each we verify that all non-null values
        // have type of appropriate type.
        // NOTE: We only check for null when absolutely necessary, i.e. if couldn't find a value
        // in the source OR the value in the source is null by itself.

        // NOTE: This section of the code uses syntax that is weird to non-Kotlin people. Conditions
        //       with QuestionMark, ElvisOperator, NotNullOperator etc. do nothing else than verify
        //       that each variable is not found OR it hold an "null" value, on such case each of
        //       these will immediately early jump out of the current function with an error.

        val alignment = (
               template.alignment?.let {
                   val value = evaluate(it, textAlignmentContext) ?: throw EvaluationError.MissingValue(it)
                   value as? TextAlignment ?: badType(it, "TextAlignment", value::class.toString())
               }
            ?: source?.alignment
            ?: incomplete("alignment")
        )

        val size: Double = (
               template.size?.let { evaluate(it) ?: throw EvaluationError.MissingValue(it) }?.forceAsDouble()
            ?: source?.size
                ?.let{ evaluate(it) ?: throw EvaluationError.MissingValue(it) }
                ?.forceAsDouble()
            ?: incomplete("size")
        )
        val family = readTemplate(evaluate, { it.family }, { it as? String })
            ?: source?.family
            ?: incomplete("family")
        val weight = readTemplate(evaluate, { it.weight }, { it as? Int })
            ?: source?.weight
            ?: incomplete("weight")
        val style = (readTemplate(evaluate, { it.style }, { it as? FontStyle }))
            ?: source?.style
            ?: incomplete("style")
        val fontDescriptor =
            (context.fonts.fontDescriptor(family, style, weight, size) ?: throw EvaluationError.FontNotFound(family, style, weight))
        // Look up metrics and embed them into the measured font descriptor
        val measuredFontDescriptor =
            context.typefaceMetrics.metricsForFontDescriptor(fontDescriptor).let {
                MeasuredFontDescriptor(fontDescriptor, it)
            }

        val color: DisplayColorVariants = (
               template.color?.let{ color ->
                    val value = evaluate(color) ?: throw EvaluationError.MissingValue(color)
                    (value as? ColorVariants)?.let { DisplayColorVariants.specColors(it) }
                        ?: (value as? DisplayColorVariants)
                        ?: badType(color, "ColorVariants or DisplayColorStyle", value::class.toString())
                }
            ?: source?.color?.let {
                   val asValue = it.asValue
                   if (asValue != null) DisplayColorVariants.specColors(asValue.variants)
                   // or
                   else it.asRef?.let { ref -> context.namespace.value(ref.reference) as? DisplayColorVariants }
            }
            ?: incomplete("color")
        )

        return DisplayTextStyle(
            source   = source,
            alignment = alignment,
            font = measuredFontDescriptor,
            extraHeight =
                template.extraHeight ?: source?.extraHeight,
            letterSpacing =
                template.letterSpacing ?: source?.letterSpacing,
            lineHeightMultiplier =
                template.lineHeightMultiplier ?: source?.lineHeightMultiplier,
            lineSpacing =
                template.lineSpacing ?: source?.lineSpacing,
            color = color
        )
    }
}

/*
 * Builds an EvaluationContext that takes assets, date formatters, fonts, scaler and typeface
 * metrics from an existing context but looks up names through a SplitNamespace. The two factories
 * differ only in its constants layer: one passes EmptyNamespace, the other keeps the source
 * context's namespace. The namespace property hands out that same SplitNamespace.
 */
package fi.selbenix.maggio.library.n3k

class BindingsEvaluationContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    val splitNamespace: SplitNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext {
    companion object {
        /**
         * The map is the only source of localValues, and the source context's namespace is not
         * passed at all.
         */
        fun makeWithOnlyNames(context: EvaluationContext, onlyNames: Map<String, Any?>): BindingsEvaluationContext = BindingsEvaluationContext(
            assetAccess = context.assetAccess,
            dateFormatters = context.dateFormatters,
            fonts = context.fonts,
            scaler = context.scaler,
            splitNamespace = SplitNamespace(constants = EmptyNamespace, localValues = onlyNames),
            typefaceMetrics = context.typefaceMetrics
        )

        /**
         * Puts context.namespace under constants and overlayNames under localValues; which one
         * wins a lookup is up to SplitNamespace.
         */
        fun makeWithOverlayNames(context: EvaluationContext, overlayNames: Map<String, Any?>): BindingsEvaluationContext = BindingsEvaluationContext(
            assetAccess = context.assetAccess,
            dateFormatters = context.dateFormatters,
            fonts = context.fonts,
            scaler = context.scaler,
            splitNamespace = SplitNamespace(constants = context.namespace, localValues = overlayNames),
            typefaceMetrics = context.typefaceMetrics
        )
    }

    override
    val namespace: EvaluationNamespace
        get() = splitNamespace
}

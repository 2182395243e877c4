package fi.selbenix.maggio.library.n3k

/**
 * Provides assets and contextual information used during evaluation.
 *
 * See [AssetAccess], [EvaluationNamespace] and the other members.
 */
interface EvaluationContext {
    val assetAccess: AssetAccess
    val dateFormatters: DateFormatters
    val fonts: Fonts
    val namespace: EvaluationNamespace
    val scaler: ValueScaler
    val typefaceMetrics: TypefaceMetrics

    fun withOverlayNamespace(names: EvaluationNamespace): EvaluationContext =
        DefaultContext(
            assetAccess,
            dateFormatters,
            fonts,
            scaler,
            ReadOnlySplitNamespace(constants = namespace, localValues = names),
            typefaceMetrics,
        )
}

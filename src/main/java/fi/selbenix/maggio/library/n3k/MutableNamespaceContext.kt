package fi.selbenix.maggio.library.n3k

/**
 * An [EvaluationContext] implementation with a mutable [namespace].
 */
data class MutableNamespaceContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override var namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics
) : EvaluationContext

/*
 * Resolves names as image assets and wraps each drawable it finds with valueScaler for size
 * queries; a missing asset gives null.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceAssetImageLoader(val assetAccess: AssetAccess, val valueScaler: ValueScaler) : EvaluationNamespace {
    override fun get(name: String): Any? = assetAccess.image(name)?.let {
        EvaluationNamespaceDrawableWrapper(it, valueScaler)
    }
}

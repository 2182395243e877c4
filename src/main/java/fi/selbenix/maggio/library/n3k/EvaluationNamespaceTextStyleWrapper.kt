/*
 * Exposes a display text style as a namespace whose only resolvable name is "font"; any other name
 * yields null.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceTextStyleWrapper(val textStyle: DisplayTextStyle) :
    EvaluationNamespace {
    /**
     * Built on the first "font" lookup.
     */
    val fontInfo by lazy { EvaluationNamespaceFontInfoWrapper(textStyle) }

    override operator fun get(name: String): Any? {
        return when (name) {
            "font" -> fontInfo
            else -> null
        }
    }
}

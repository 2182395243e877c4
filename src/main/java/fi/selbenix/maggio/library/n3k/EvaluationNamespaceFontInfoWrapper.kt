/*
 * Derives font measurements from a text style: cap height is the negated metrics top, and line
 * height is bottom minus top plus leading. For example, top -12, bottom 3 and leading 2 give 17.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceFontInfoWrapper(val textStyle: DisplayTextStyle) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return when (name) {
            "pointSize" -> textStyle.font.fontDescriptor.size
            "capHeight" -> -textStyle.font.metrics.top
            "lineHeight" -> textStyle.font.metrics.run { bottom - top + leading }

            else -> null
        }
    }

}

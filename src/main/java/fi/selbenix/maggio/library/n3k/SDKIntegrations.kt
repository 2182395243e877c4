/*
 * Maps "blueConic" to the optional BlueConic namespace; other names give null.
 */
package fi.selbenix.maggio.library.n3k

class SDKIntegrations(
    val sdkBlueConic: SDKBlueConic?,
) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "blueConic" -> sdkBlueConic
        else -> null
    }
}

/*
 * Namespace that resolves every name to null, so lookups find nothing.
 */
package fi.selbenix.maggio.library.n3k

object EmptyNamespace : EvaluationNamespace {
    override fun get(name: String): Any? = null
}

/*
 * Exposes a list's size to expressions under "count"; every other name resolves to null.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceCollectionWrapper(val collection: List<Any?>) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "count" -> collection.size
        else -> null
    }
}

/*
 * Adds assignment by key and copying to namespace lookup.
 */
package fi.selbenix.maggio.library.n3k

interface EvaluationNamespaceWritable : EvaluationNamespace {
    operator fun set(key: String, value: Any?)

    fun copy(): EvaluationNamespaceWritable
}

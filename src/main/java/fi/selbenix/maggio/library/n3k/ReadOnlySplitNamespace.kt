package fi.selbenix.maggio.library.n3k

/**
 * A read-only namespace composed of two namespaces. Names are looked up in [localValues] first,
 * and reads fall back to [constants] if the name has no value there.
 */
class ReadOnlySplitNamespace(
    val constants: EvaluationNamespace,
    val localValues: EvaluationNamespace,
) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        return localValues.get(name) ?: constants.get(name)
    }
}

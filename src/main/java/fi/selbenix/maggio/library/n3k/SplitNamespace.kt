package fi.selbenix.maggio.library.n3k

/** Namespace that allows splitting constant and variable values. */
class SplitNamespace(
    val constants: EvaluationNamespace, // Not mutable, but can point to another SplitNamespace.
    localValues: Map<String, Any?> = mapOf(),
) : EvaluationNamespaceWritable {
    private val localValues: MutableMap<String, Any?> = localValues.toMutableMap()

    val allLocalValues get() = localValues

    override fun copy() = SplitNamespace(
        (constants as? EvaluationNamespaceWritable)?.copy() ?: constants,
        copyMutableMap(localValues)
    )
    override fun get(name: String): Any? = localValues[name] ?: constants.get(name)

    fun putAll(map: Map<out String, Any?>) = localValues.putAll(map)
    override fun set(name: String, value: Any?) = localValues.set(name, value)
}

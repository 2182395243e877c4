/*
 * Looks names up in overrides, then constants, then base; because the chain uses ?:, a name stored
 * as null falls through to the next layer.
 */
package fi.selbenix.maggio.library.n3k

class BindingsNamespace(
    private var base: EvaluationNamespaceWritable,
    private val constants: EvaluationNamespace
) : EvaluationNamespaceWritable {
    private var overrides: SplitNamespace = SplitNamespace(
        constants = EmptyNamespace
    )

    override fun copy(): EvaluationNamespaceWritable = BindingsNamespace(
        base = base.copy(),
        constants = (constants as? EvaluationNamespaceWritable)?.copy() ?: constants
    ).also { it.overrides = overrides.copy() as SplitNamespace }

    override fun get(name: String): Any? = overrides.get(name)
        ?: constants.get(name)
        ?: base.get(name)

    override fun set(name: String, value: Any?) {
        // Also writing overrides lets a set value shadow a same-named constant.
        base[name] = value
        overrides[name] = value
    }
}

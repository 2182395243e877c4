/*
 * Name lookup backed by a swappable map, where missing names read as null.
 */
package fi.selbenix.maggio.library.n3k

class MapNamespace(values: Map<String, Any?>) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        return values[name]
    }

    var values: Map<String, Any?> = values
        private set

    constructor() : this(emptyMap())

    /**
     * Builds a new merged map, so on duplicate keys the other namespace's values win.
     */
    fun overrideWith(other: MapNamespace) {
        val map = values.toMutableMap()
        map.putAll(other.values)
        values = map
    }
}

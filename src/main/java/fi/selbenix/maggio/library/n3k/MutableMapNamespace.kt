/*
 * Writable name lookup over the given map itself, so writes show to anyone holding that map, and
 * missing names read as null.
 */
package fi.selbenix.maggio.library.n3k

class MutableMapNamespace(val values: MutableMap<String, Any?>) : EvaluationNamespaceWritable {
    override operator fun set(name : String, value : Any?) {
        values[name] = value
    }

    override fun copy(): MutableMapNamespace {
        return MutableMapNamespace(copyMutableMap(values))
    }

    override operator fun get(name: String): Any? {
        return values[name]
    }
}

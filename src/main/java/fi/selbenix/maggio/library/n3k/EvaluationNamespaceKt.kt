/*
 * Builds nested string-keyed maps from key paths, and copies such maps.
 * makeNamespaceMapWithStringListToAny sends each path entry through insertInto, which walks or
 * creates nested maps one key at a time. copyMutableMap makes a one-level copy.
 */
@file:JvmName("EvaluationNamespaceKt")

package fi.selbenix.maggio.library.n3k

fun makeNamespaceMapWithStringListToAny(source: Map<List<String>, Any?>): Map<String, Any?> {
    val root = mutableMapOf<String, Any?>()
    source.forEach { (k, v) ->
        insertInto(root, k, v)
    }
    return root
}

private fun insertInto(map: MutableMap<String, Any?>, keys: List<String>, value: Any?) {
    // An empty key path is skipped and stores nothing.
    val firstKey = keys.firstOrNull() ?: return
    val restKeys = keys.drop(1)
    if (restKeys.isEmpty()) {
        // Value goes here
        map[firstKey] = value
    } else {
        // Path goes deeper
        (map[firstKey] as? MutableMap<String, Any?>)?.let {
            // An existing nested map is reused. If the key holds a non-map value, the branch below
            // replaces it. Setting ["a"]=1 and then ["a","b"]=2 leaves a={b=2}, while the reverse
            // order leaves a=1.
            insertInto(it, restKeys, value)
        } ?: run {
            // Create missing nested map
            val next = mutableMapOf<String, Any?>()
            insertInto(next, restKeys, value)
            map[firstKey] = next
        }
    }
}

internal fun copyMutableMap(value: Map<String, Any?>): MutableMap<String, Any?> {
    val m = mutableMapOf<String, Any?>()
    value.forEach { (k, v) ->
        when (v) {
            is MutableMapNamespace -> {
                // Only MutableMapNamespace values get their own copy() call; other values,
                // including plain nested maps, are shared with the source map.
                m[k] = v.copy()
            }
            else -> {
                m[k] = v
            }
        }
    }
    return m
}

/*
 * Merges nullable maps into one map and trims lists.
 */
package fi.selbenix.common.extensions

fun <K, V> List<Map<K, V>?>.flatten(): Map<K, V> {
    val output = LinkedHashMap<K, V>()
    // Skips null maps; later maps overwrite duplicate keys.
    for (map in this) map?.let { output.putAll(it) }
    return output
}

fun <T> List<T>.prefix(int: Int): List<T> =
    if (int < size) subList(0, int) else subList(0, size)

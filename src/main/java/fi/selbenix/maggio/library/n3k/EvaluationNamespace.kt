/*
 * Resolves a multi-segment name against nested namespaces. `value` looks up the first segment, and
 * `contextValue` treats each found value as the next namespace until the segments run out.
 */
package fi.selbenix.maggio.library.n3k

interface EvaluationNamespace {
    operator fun get(key: String): Any?

    @Throws(EvaluationError.EmptyName::class)
    fun value(name: List<String>): Any? {
        // An empty path throws here, outside the try, so it is the only failure that escapes; any
        // other lookup failure below becomes null.
        val first = name.firstOrNull() ?: throw EvaluationError.EmptyName

        return try {
            contextValue(this, first, name.drop(1))
        } catch (e: Exception) {
            null
        }
    }

    private fun contextValue(namespace: EvaluationNamespace, name: String, thisNamespace: List<String>): Any? {
        val namespaceValue = namespace[name] ?: throw NameLookupInContextFailed(name, null)

        val next = thisNamespace.firstOrNull()
        if (next == null) {
            return namespaceValue
        } else {
            val n = namespaceValue.asNamespace() ?:
                throw EvaluationError.BadType("EvaluationNamespace", namespaceValue::class.toString())

            return try {
                contextValue(n, next, thisNamespace.drop(1)) ?: namespaceValue
            } catch (e: Exception) {
                // Wraps a deeper failure with this segment's name, so the chain of causes follows
                // the path one segment at a time.
                throw NameLookupInContextFailed(name, e)
            }
        }
    }
}

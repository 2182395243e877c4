/*
 * Formats log lines from a message plus a stack of context maps, then sends them to
 * fi.selbenix.common.Log or prints them. The add, pop and clear methods change the shared stack
 * under the instance lock, and every level method passes its number to log.
 */
package fi.selbenix.maggio.library.n3k

class StylingLog(private val useLogging: Boolean = true) {
    private var context: MutableList<Map<String, Any?>> = mutableListOf()
    /**
     * Messages whose number is above this are dropped, so with 5, debug passes and verbose (6) is
     * skipped.
     */
    private var level = 5

    fun debug(message: String, error: Throwable? = null, context: Map<String, Any?>? = null) {
        log(5, message, error, context)
    }

    fun error(message: String, error: Throwable? = null, context: Map<String, Any?>? = null) {
        log(2, message, error, context)
    }

    fun info(message: String, error: Throwable? = null, context: Map<String, Any?>? = null) {
        log(4, message, error, context)
    }

    fun verbose(message: String, error: Throwable? = null, context: Map<String, Any?>? = null) {
        log(6, message, error, context)
    }

    fun warn(message: String, error: Throwable? = null, context: Map<String, Any?>? = null) {
        log(3, message, error, context)
    }

    private fun log(level: Int, name: String, error: Throwable?, context: Map<String, Any?>?) {
        if (level > this.level) return
        // Copying under the lock gives a snapshot that later pushes or pops cannot change. The
        // per-call map goes on top without being kept in the stack.
        val finalContext: List<Map<String, Any?>> = synchronized(this) {
            if (context != null) {
                // mix in the passed in context
                this.context.toMutableList().also {
                    it.add(context)
                }
            } else {
                this.context.toList()
            }
        }

        val mergedContext = StylingLogKt.flatten(finalContext)
        // joinToString puts ", " between entries, for example "saved a: 1, b: 2". An empty result
        // leaves only the message.
        val extraInfo = mergedContext.map { (key, value) -> "$key: $value" }.joinToString()
        val finalMessage = if (extraInfo.isNotEmpty()) {
            "$name $extraInfo"
        } else {
            name
        }

        if (useLogging) {
            fi.selbenix.common.Log.log(level, finalMessage, error, 1)
        } else {
            val errorMessage = error?.toString() ?: ""
            "$level: $finalMessage$errorMessage".run {
                print(this)
            }
        }
    }

    fun addContext(map: Map<String, Any?>) {
        synchronized(this) {
            this.context.add(map)
        }
    }

    fun addContextKey(key: String, value: Any) {
        addContext(mapOf(key to value))
    }

    fun clearContext() {
        synchronized(this) {
            this.context.clear()
        }
    }

    /**
     * Removes the most recently pushed map, and does nothing when the stack is empty.
     */
    fun popContext() {
        synchronized(this) {
            if (this.context.isNotEmpty()) {
                this.context.removeAt(this.context.lastIndex)
            }
        }
    }
}

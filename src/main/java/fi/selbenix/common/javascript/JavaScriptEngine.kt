/*
 * Wraps one QuickJs instance created at construction; after close() drops it, evaluate and set do
 * nothing and return null.
 */
package fi.selbenix.common.javascript

import fi.selbenix.quickjs.QuickJs

class JavaScriptEngine {

    private var engine: QuickJs? = QuickJs.create()

    fun close() {
        engine?.close()
        engine = null
    }

    fun evaluate(script: String): Any? = engine?.evaluate(script)

    fun <T> set(name: String, type: Class<T>, obj: T) = engine?.set(name, type, obj)

}

/*
 * Exposes shared-state storage to expression evaluation as a namespace with two functions. isSet
 * reports whether a key currently holds a value. setOnTap returns a TapAction that stores an empty
 * byte array under the key only when the action runs. Every key passed to either function is
 * recorded in a concurrent set, which callers read through accessedKeys to see which keys an
 * evaluation touched.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.sharedstate.SharedStateStorage
import java.util.concurrent.ConcurrentHashMap

public class SharedState(private val sharedStateStorage: SharedStateStorage) : EvaluationNamespace {
    /**
     * Only ever grows, since nothing here removes keys. It is recorded for reads and writes alike.
     */
    private val keys = ConcurrentHashMap.newKeySet<String>()

    public val accessedKeys: Set<String>
        get() = keys

    private fun read(key: String): Boolean {
        keys.add(key)
        // Any stored value counts as set, including the empty array that writeLazy stores.
        return sharedStateStorage.get(key) != null
    }

    private fun writeLazy(key: String): TapAction {
        keys.add(key)

        // The key is recorded now, but storage is not written until the returned action is run.
        return TapAction {
            sharedStateStorage.set(key, ByteArray(0))
        }
    }

    /**
     * Names other than the two functions return null.
     */
    override fun get(name: String): Any? {
        return when (name) {
            "isSet" -> object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) {
                        throw RunError.BadNumberOfArguments(1, args.size)
                    }
                    // A null argument returns null instead of an error. A non-string argument
                    // throws ParameterConversionFailure for index 0.
                    return args[0]?.let {
                        (it as? String) ?: throw RunError.ParameterConversionFailure(
                            0,
                            args[0],
                            String::class.toString()
                        )
                    }?.let {
                        read(it)
                    }
                }
            }

            "setOnTap" -> object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) {
                        throw RunError.BadNumberOfArguments(1, args.size)
                    }
                    return args[0]?.let {
                        (it as? String) ?: throw RunError.ParameterConversionFailure(
                            0,
                            args[0],
                            String::class.toString()
                        )
                    }?.let {
                        writeLazy(it)
                    }
                }
            }

            else -> null
        }
    }
}

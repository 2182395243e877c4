/*
 * Factories that adapt plain Kotlin functions into AnyFunc script functions. Each wrapper first
 * checks the argument count and throws BadNumberOfArguments on a mismatch. It then converts each
 * argument, throwing ParameterConversionFailure with the argument index and expected type name
 * when conversion yields null. The wrapped function's result is returned as is. The
 * single-argument wrappers return null at once for a null argument, while the two-argument
 * wrappers hand null to their converters.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble

/**
 * In0 is reified so its class name can appear in the error, and the lambdas are noinline because
 * the returned object captures them.
 */
inline fun <reified In0, Out> makeFunc1(
    noinline f: (In0) -> Out,
    noinline convert0: (Any?) -> In0?,
): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }

            when (args[0]) {
                null -> return null
                else -> {
                    val arg0 = convert0(args[0]) ?: throw RunError.ParameterConversionFailure(
                            0,
                            args[0],
                            In0::class.toString(),
                    )

                    return f(arg0)
                }
            }
        }
    }
}

/**
 * There is no null short-circuit here: a null argument goes to its converter, and if that returns
 * null the call fails for that position.
 */
inline fun <reified In0, reified In1, Out> makeFunc2(
    noinline f: (In0, In1) -> Out,
    noinline convert0: (Any?) -> In0?,
    noinline convert1: (Any?) -> In1?,
): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 2) {
                throw RunError.BadNumberOfArguments(2, args.size)
            }

            val arg0 = convert0(args[0]) ?: throw RunError.ParameterConversionFailure(
                    0,
                    args[0],
                    In0::class.toString(),
            )
            val arg1 = convert1(args[1]) ?: throw RunError.ParameterConversionFailure(
                    1,
                    args[1],
                    In1::class.toString(),
            )

            return f(arg0, arg1)
        }
    }
}

/**
 * Ints pass through unchanged and null stays null. Any other value goes through asDouble and is
 * truncated toward zero by toInt, so 3.9 gives 3 and -3.9 gives -3. A value asDouble cannot
 * convert yields null.
 */
fun numberAsInt(o: Any?): Int? {
    val i = o as? Int
    return if (i == null && o != null) {
        asDouble(o)?.toInt()
    } else {
        i
    }
}

fun wrapDoubleDoubleDoubleFunc2(f: (Double, Double) -> Double): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 2) {
                throw RunError.BadNumberOfArguments(2, args.size)
            }

            // A null argument skips asDouble through ?. and so fails conversion, which means both
            // positions reject null.
            val a0 = args[0]?.let(::asDouble) ?: throw RunError.ParameterConversionFailure(
                    0,
                    args[0],
                    Double::class.toString(),
            )
            val a1 = args[1]?.let(::asDouble) ?: throw RunError.ParameterConversionFailure(
                    1,
                    args[1],
                    Double::class.toString(),
            )

            return f(a0, a1)
        }
    }
}

fun wrapDoubleDoubleFunc1(f: (Double) -> Double): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }

            when (args[0]) {
                null -> return null
                else -> {
                    val a0 = args[0]?.let(::asDouble) ?: throw RunError.ParameterConversionFailure(
                            0,
                            args[0],
                            Double::class.toString(),
                    )
                    return f(a0)
                }
            }
        }
    }
}

fun wrapIntBoolFunc1(f: (Int) -> Boolean): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }

            when (args[0]) {
                null -> return null
                else -> {
                    // Only an actual Int is accepted: a Double such as 2.0 fails conversion here,
                    // unlike in numberAsInt.
                    val a0 = args[0] as? Int ?: throw RunError.ParameterConversionFailure(
                            0,
                            args[0],
                            Int::class.toString(),
                    )
                    return f(a0)
                }
            }
        }
    }
}

fun wrapStringStringFunc1(f: (String) -> String): AnyFunc {
    return object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }

            when (args[0]) {
                null -> return null
                else -> {
                    // The argument must already be a String; no other value is turned into text.
                    val a0 = args[0] as? String ?: throw RunError.ParameterConversionFailure(
                            0,
                            args[0],
                            String::class.toString(),
                    )
                    return f(a0)
                }
            }
        }
    }
}

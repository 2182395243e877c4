/*
 * Builds one-argument functions that shift a coordinate so it is measured from a base point, one
 * for x and one for y. Each function checks that exactly one argument is given, passes null
 * through unchanged, converts the argument with asDouble and subtracts the matching base
 * coordinate.
 */
package fi.selbenix.maggio.library.n3k

fun makeTranslateX(base: LayoutPoint): AnyFunc = object : AnyFunc {
    @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        if (args[0] == null) {
            return null
        }
        val number = args[0]?.asDouble()
            ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
        // For example, with base.x of 10, an argument of 25 yields 15.
        return number - base.x
    }
}

fun makeTranslateY(base: LayoutPoint): AnyFunc = object : AnyFunc {
    @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }
        if (args[0] == null) {
            return null
        }
        val number = args[0]?.asDouble()
            ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
        return number - base.y
    }
}

package fi.selbenix.maggio.library.n3k

/**
 * A function taking exactly [argumentCount] arguments, which are handed to [function] as they are.
 */
class FixedSizeFunc(
    private val argumentCount: UInt,
    private val function: (List<Any?>) -> Any?,
) : AnyFunc {
    @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
    override fun run(args: List<Any?>): Any? {
        if (args.size.toUInt() != argumentCount) {
            throw RunError.BadNumberOfArguments(argumentCount.toInt(), args.size)
        }
        return function(args)
    }
}

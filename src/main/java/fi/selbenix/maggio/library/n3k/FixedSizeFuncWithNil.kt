package fi.selbenix.maggio.library.n3k

/**
 * A function taking exactly [argumentCount] arguments whose value is nil when any argument is nil;
 * otherwise the arguments are handed to [function].
 */
class FixedSizeFuncWithNil(
    private val argumentCount: UInt,
    private val function: (List<Any?>) -> Any?,
) : AnyFunc {
    @Throws(RunError.BadNumberOfArguments::class, RunError.ParameterConversionFailure::class)
    override fun run(args: List<Any?>): Any? {
        if (args.size.toUInt() != argumentCount) {
            throw RunError.BadNumberOfArguments(argumentCount.toInt(), args.size)
        }
        if (args.any { it == null }) {
            return null
        }
        return function(args)
    }
}

/*
 * Script function that looks up an attribute by name. It requires exactly two arguments, converts
 * the first to an EvaluationNamespace through asNamespace, requires the second to already be a
 * String, and returns the namespace's entry for that key.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.EvaluationNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace

val getAttrFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }

        val arg0 = args[0]
        val namespace = arg0?.let(::asNamespace) ?: throw RunError.ParameterConversionFailure(
            0,
            arg0,
            EvaluationNamespace::class.toString(),
        )
        val arg1 = args[1] as? String ?: throw RunError.ParameterConversionFailure(
            1,
            args[1],
            String::class.toString(),
        )

        return namespace[arg1]
    }
}

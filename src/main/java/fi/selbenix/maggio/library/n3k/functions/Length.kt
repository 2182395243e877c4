/*
 * Script function returning the length of a String or List. Null gives null, lists give their
 * size, and strings are counted in user-perceived characters by an ICU character BreakIterator.
 * Any other type raises a conversion failure naming Int.
 */
package fi.selbenix.maggio.library.n3k.functions

import android.icu.text.BreakIterator
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

val lengthFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 1) {
            throw RunError.BadNumberOfArguments(1, args.size)
        }

        val arg0 = args[0] ?: return null
        val result = when (arg0) {
            is String -> stringLength(arg0)
            is List<*> -> arg0.size
            else -> null
        } ?: throw RunError.ParameterConversionFailure(
                0,
                arg0,
                Int::class.toString(),
            )

        return result
    }
}

/**
 * Counts the boundaries after the start, so "ab" gives 2, the empty string gives 0, and a letter
 * followed by a combining accent gives 1.
 */
private fun stringLength(str: String): Int {
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(str)
    var count = 0
    while (iterator.next() != BreakIterator.DONE) {
        count++
    }
    return count
}

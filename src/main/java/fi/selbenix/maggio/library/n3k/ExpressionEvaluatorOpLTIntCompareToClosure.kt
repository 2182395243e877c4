/*
 * Three-way int comparison via compareTo, which avoids the overflow that subtracting the operands
 * risks.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpLTIntCompareToClosure : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int {
        return a.compareTo(b)
    }
}

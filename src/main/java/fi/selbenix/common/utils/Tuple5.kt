/*
 * Holds five values of covariant types as one immutable value with data-class equality.
 */
package fi.selbenix.common.utils

data class Tuple5<out A, out B, out C, out D, out E>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D,
        val fifth: E
)

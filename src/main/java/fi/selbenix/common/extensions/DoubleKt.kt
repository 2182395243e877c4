package fi.selbenix.common.extensions

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Return true if double-precision floating point [double] is very close to zero.
 *
 * Values are very close to zero if their magnitude is below [varianceFactor], which
 * defaults to the square root of the machine double precision epsilon.
 *
 * @param varianceFactor Tolerance for the comparison. Must be larger than zero.
 */
fun isAlmostZero(double: Double, varianceFactor: Double = sqrt(Math.ulp(1.0))): Boolean {
    check( varianceFactor > 0 )
    return abs(double) < varianceFactor
}

/**
 * Return true if single-precision floating point [float] is very close to zero.
 *
 * Values are very close to zero if their magnitude is below [varianceFactor], which
 * defaults to the square root of the machine double precision epsilon.
 *
 * @param varianceFactor Tolerance for the comparison. Must be larger than zero.
 */
fun isAlmostZero(float: Float, varianceFactor: Double = sqrt(Math.ulp(1.0))): Boolean {
    check( varianceFactor > 0 )
    return abs(float) < varianceFactor
}

infix fun Double.almostEquals(other: Double) = isAlmostZero(this - other)

/*
 * Null-guard helpers for two, three or four nullable values: each allLet runs its block only when
 * every argument is non-null, passing them on as non-null types, and each allLetTuple packs them
 * into a Pair, Triple or Tuple4 instead. Any null argument gives null without running the block.
 */
package fi.selbenix.common.utils

/**
 * The block may itself return null, so a null result does not tell which of the two cases
 * happened.
 */
inline fun <T1 : Any, T2 : Any, R : Any> allLet(value1: T1?, value2: T2?, block: (T1, T2) -> R?): R? {
    return if (value1 != null && value2 != null) block(value1, value2) else null
}

inline fun <T1 : Any, T2 : Any> allLetTuple(value1: T1?, value2: T2?): Pair<T1, T2>? {
    return if (value1 != null && value2 != null) Pair(value1, value2) else null
}

inline fun <T1 : Any, T2 : Any, T3 : Any, R : Any> allLet(value1: T1?, value2: T2?, value3: T3?,
                                                          block: (T1, T2, T3) -> R?): R? {
    return if (value1 != null && value2 != null && value3 != null) block(value1, value2, value3) else null
}

inline fun <T1 : Any, T2 : Any, T3 : Any> allLetTuple(value1: T1?, value2: T2?, value3: T3?): Triple<T1, T2, T3>? {
    return if (value1 != null && value2 != null && value3 != null) Triple(value1, value2, value3) else null
}

/**
 * Because these functions are inline, a plain return inside block returns from the calling
 * function.
 */
inline fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any, R : Any> allLet(value1: T1?, value2: T2?, value3: T3?,
                                                                    value4: T4?,
                                                                    block: (T1, T2, T3, T4) -> R?): R? {
    return if (value1 != null && value2 != null && value3 != null && value4 != null) block(value1, value2, value3, value4) else null
}

inline fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any> allLetTuple(value1: T1?, value2: T2?, value3: T3?,
                                                                value4: T4?): Tuple4<T1, T2, T3, T4>? {
    return if (value1 != null && value2 != null && value3 != null && value4 != null) Tuple4(value1, value2, value3, value4) else null
}

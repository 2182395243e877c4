/*
 * Combines two to seven RxJava Singles into one Single of a Pair, Triple or TupleN, with results
 * in argument order, and adds helpers that run a list of sources for their effect and wrap
 * callback APIs. Each zipToTuple wraps its pairing lambda in the RxJava function interface
 * matching its arity. Zip subscribes to every source and emits once all have succeeded; the first
 * error fails the result.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.utils.Tuple5
import fi.selbenix.common.utils.Tuple6
import fi.selbenix.common.utils.Tuple7
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.functions.Function4
import io.reactivex.functions.Function5
import io.reactivex.functions.Function6
import io.reactivex.functions.Function7

@Suppress("MemberVisibilityCanBePrivate")
object Singles {
    /**
     * Example: zipping Single.just(1) with Single.just("a") emits Pair(1, "a").
     */
    fun <T1, T2> zipToTuple(s1: Single<T1>, s2: Single<T2>): Single<Pair<T1, T2>> {
        return Single.zip(
                s1, s2,
                BiFunction { t1, t2 ->
                    Pair(t1, t2)
                }
        )
    }

    fun <T1, T2, T3> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>): Single<Triple<T1, T2, T3>> {
        return Single.zip(
                s1, s2, s3,
                Function3 { t1, t2, t3 ->
                    Triple(t1, t2, t3)
                }
        )
    }

    /**
     * From four sources up, results go into the project's TupleN types, filled in parameter order.
     */
    fun <T1, T2, T3, T4> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>): Single<Tuple4<T1, T2, T3, T4>> {
        return Single.zip(
                s1, s2, s3, s4,
                Function4 { t1, t2, t3, t4 ->
                    Tuple4(t1, t2, t3, t4)
                }
        )
    }

    fun <T1, T2, T3, T4, T5> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>): Single<Tuple5<T1, T2, T3, T4, T5>> {
        return Single.zip(
                s1, s2, s3, s4, s5,
                Function5 { t1, t2, t3, t4, t5 ->
                    Tuple5(t1, t2, t3, t4, t5)
                })
    }

    fun <T1, T2, T3, T4, T5, T6> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>, s6: Single<T6>): Single<Tuple6<T1, T2, T3, T4, T5, T6>> {
        return Single.zip(
                s1, s2, s3, s4, s5, s6,
                Function6 { t1, t2, t3, t4, t5, t6 ->
                    Tuple6(t1, t2, t3, t4, t5, t6)
                })
    }

    fun <T1, T2, T3, T4, T5, T6, T7> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>, s4: Single<T4>, s5: Single<T5>, s6: Single<T6>, s7: Single<T7>): Single<Tuple7<T1, T2, T3, T4, T5, T6, T7>> {
        return Single.zip(
                s1, s2, s3, s4, s5, s6, s7,
                Function7 { t1, t2, t3, t4, t5, t6, t7 ->
                    Tuple7(t1, t2, t3, t4, t5, t6, t7)
                })
    }

    // Subscribes to all singles and passes their results to block once every one has succeeded.
    inline fun all(singles: List<SingleSource<*>>, crossinline block: (r: Array<out Any?>) -> Unit) {
        // Subscription starts at once and the returned handle is not kept; block gets results in
        // the order of singles, and an empty list yields an error instead of a call to block.
        Single.zip(singles) { block(it) }.subscribe()
    }

    // Wraps a callback-style closure into a cached Single.
    inline fun <T> fromClosure(crossinline closure: (onSuccess: (T?) -> Unit, onError: (Throwable) -> Unit) -> Unit): Single<T?> {
        // A null result becomes a NullPointerException error, so despite the T? type only non-null
        // values are emitted; cache() runs closure once, on first subscription, and replays its
        // outcome to later subscribers.
        return Single.create<T?> { emitter -> closure({ if (it != null) emitter.onSuccess(it) else emitter.onError(NullPointerException("Closure succeeded with a null value")) }, emitter::onError) }.cache()
    }
}

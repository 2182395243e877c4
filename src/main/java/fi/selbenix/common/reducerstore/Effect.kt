/*
 * Represents deferred work that passes actions to a callback, possibly several times or later on
 * another thread. Each combinator wraps run in a new Effect, so nothing executes until run is
 * called on the final Effect with a callback.
 */
package fi.selbenix.common.reducerstore

import io.reactivex.Scheduler

class Effect<A>(val run: ((A) -> Unit) -> Unit) {
    companion object {
        fun <A> action(action: A): Effect<A> {
            return Effect {
                it(action)
            }
        }
    }

    /**
     * Passes on each non-null result of f and drops any value that f maps to null.
     */
    fun <B> compactMap(f: (A) -> B?): Effect<B> {
        return Effect<B> { callback ->
            run { a ->
                f(a)?.let { callback(it) }
            }
        }
    }

    fun receiveOn(scheduler: Scheduler): Effect<A> {
        return Effect<A> { callback ->
            run { a ->
                scheduler.scheduleDirect {
                    callback(a)
                }
            }
        }
    }

    fun <B> flatMap(f: (A) -> Effect<B>): Effect<B> {
        return Effect<B> { callback ->
            run { a ->
                f(a).run(callback)
            }
        }
    }

    fun <B> map(f: (A) -> B): Effect<B> {
        return Effect<B> { callback ->
            run { a ->
                callback(f(a))
            }
        }
    }
}

/*
 * One-shot cancel flag that runs at most one callback, the latest registered, on the first cancel.
 * Equality and hash come only from a random value chosen at construction.
 */
package fi.selbenix.maggio.library.news

import kotlin.random.Random

internal class CancelToken(private val randomValue: Int = Random.nextInt()) {
    var isCancelled = false
        private set

    private var whenCancelled: (() -> Unit)? = null

    fun cancel() {
        if (isCancelled) {
            return
        }

        isCancelled = true
        whenCancelled?.invoke()
        // Dropping the callback after running it releases the closure and keeps a later cancel
        // from running it again.
        whenCancelled = null
    }

    /**
     * A new registration replaces the earlier one, and one made after cancel never runs.
     */
    fun whenCancelled(completion: () -> Unit) {
        whenCancelled = completion
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (CancelToken::class.java != other?.javaClass) {
            return false
        }

        other as CancelToken
        return randomValue == other.randomValue
    }

    override fun hashCode(): Int {
        return randomValue
    }
}

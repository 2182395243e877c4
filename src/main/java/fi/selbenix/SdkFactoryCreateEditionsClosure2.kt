/*
 * Wraps the callback-style Editions initialization in a suspend function that resumes with the
 * same Editions instance when the callback reports success and fails with an exception otherwise.
 */
package fi.selbenix

import fi.selbenix.editions.Editions

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope

internal class SdkFactoryCreateEditionsClosure2(
    private val editions: Editions,
    private val factory: SdkFactory,
) : suspend (CoroutineScope) -> Editions {
    // Suspends until Editions reports whether initialization succeeded
    override suspend fun invoke(scope: CoroutineScope): Editions = suspendCoroutine {
        editions.initialize { success: Boolean ->
            if (success) {
                it.resume(editions)
            } else {
                // Cleared before resuming with the error, so the factory no longer holds the
                // failed job when the awaiting caller sees the exception.
                factory.editionsInitJob = null
                it.resumeWithException(Exception("Could not initialize Editions"))
            }
        }
    }
}

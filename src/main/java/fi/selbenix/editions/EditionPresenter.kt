/*
 * Adapts the callback-based openEdition into a suspend call that resumes with the OpenError,
 * possibly null, that the completion receives; the completion must be invoked exactly once.
 */
package fi.selbenix.editions

import android.content.Context
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun EditionPresenter.openEditionAsync(
    edition: Edition,
    context: Context,
    additionalEventId: Int? = null
): OpenError? = suspendCoroutine { continuation ->
    fun completion(error: OpenError?) = continuation.resume(error)

    // Uses the overload with the extra event id only when one is given.
    if (additionalEventId != null) {
        openEdition(edition, context, additionalEventId, ::completion)
    } else {
        openEdition(edition, context, ::completion)
    }
}

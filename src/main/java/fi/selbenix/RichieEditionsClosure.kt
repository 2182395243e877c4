/*
 * Wraps creation of an Editions instance by the factory in a suspending function object, then
 * hands the outcome to a completion callback.
 */
package fi.selbenix

import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import kotlinx.coroutines.CoroutineScope

/**
 * Being a suspend function type, an instance can be called directly as a coroutine body.
 */
internal class RichieEditionsClosure(
    private val completion: (Editions?) -> Unit,
    private val factory: SdkFactory,
    private val tokenProvider: TokenProvider,
    private val analyticsListener: AnalyticsListener?,
    private val configuration: EditionsConfiguration,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any failure is logged and reported to the completion as null
        val editions = try {
            factory.editions(tokenProvider, analyticsListener, configuration)
        } catch (exception: Throwable) {
            Log.warn(exception)
            null
        }
        // Called outside the try, so exceptions thrown by the completion itself are not caught or
        // logged here.
        completion(editions)
    }
}

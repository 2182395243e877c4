/*
 * Passes token requests to a provider that can be swapped at runtime and hands every completion to
 * UiThreadExecutor. hasToken is read from whichever provider is current.
 */
package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

class UpdatableUiTokenProvider(
    var tokenProvider: TokenProvider
): TokenProvider {

    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (token: String?) -> Unit
    ) {
        // The provider is read when each request is made, so swapping it affects later requests
        // but not ones already in flight.
        tokenProvider.token(reason, trigger, { token ->
            UiThreadExecutor.execute {
                completion(token)
            }
        })
    }
}

/*
 * Makes token requests complete on the UI thread by wrapping the base provider in an
 * UpdatableUiTokenProvider. That wrapper stays private, so callers cannot swap the provider
 * underneath it.
 */
package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

class UiThreadTokenProvider(baseTokenProvider: TokenProvider): TokenProvider {

    private val tokenProvider = UpdatableUiTokenProvider(baseTokenProvider)

    override val hasToken: Boolean
        get() = tokenProvider.hasToken


    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (token: String?) -> Unit
    ) {
        tokenProvider.token(reason, trigger, completion)
    }
}

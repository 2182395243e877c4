/*
 * Adapts an optional entitlements provider to TokenProvider by passing its current jwt straight
 * through.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

class EditionsTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {
    /**
     * False when the provider is null or its jwt is null.
     */
    override val hasToken
        get() = entitlementsProvider?.jwt != null

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        // Calls completion at once with the current jwt, or null, and does not use reason or
        // trigger.
        completion(entitlementsProvider?.jwt)
    }
}

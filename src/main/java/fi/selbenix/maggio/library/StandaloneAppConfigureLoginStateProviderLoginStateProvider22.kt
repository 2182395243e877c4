/*
 * Suspending supplier that returns the captured entitlements provider's jwt, or null when no
 * provider was captured.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

internal class `StandaloneApp$configureLoginStateProvider$loginStateProvider$2$2`(
    private val `$entitlementsProvider`: EntitlementsProvider?
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        return this.`$entitlementsProvider`?.jwt;
    }
}

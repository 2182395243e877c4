/*
 * Suspending supplier that asks the captured OAuth2 login manager for its current access token and
 * returns it, which may be null.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager

internal class `StandaloneApp$configureLoginStateProvider$loginStateProvider$1$2`(
    private val `$loginManager`: OAuth2LoginManager
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        return this.`$loginManager`.accessToken();
    }
}

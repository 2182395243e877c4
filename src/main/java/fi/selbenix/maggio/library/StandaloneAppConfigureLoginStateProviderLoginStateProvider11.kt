/*
 * Suspending callback that emits the raw access token from each credential set it receives into
 * the shared token flow, or emits null when the credentials carry no access token.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.login.oauth2.OAuth2Credentials
import kotlinx.coroutines.flow.MutableSharedFlow

internal class `StandaloneApp$configureLoginStateProvider$loginStateProvider$1$1`(
    private val `$tokenFlow`: MutableSharedFlow<String?>
) : suspend (OAuth2Credentials) -> Unit {
    override suspend fun invoke(credentials: OAuth2Credentials) {
        this.`$tokenFlow`.emit(credentials.accessToken?.raw);
    }
}

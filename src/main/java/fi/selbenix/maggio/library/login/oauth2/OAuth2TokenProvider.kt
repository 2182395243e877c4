/*
 * Adapts the OAuth2 login manager to the shared TokenProvider contract, handing out either the
 * access token or the ID token as chosen by the configured EditionsDownloadToken value. The
 * hasToken check runs synchronously, while token() fetches inside a coroutine on the given scope
 * and reports back through the callback. Exceptions in either path are logged and turned into "no
 * token" instead of being propagated.
 */
package fi.selbenix.maggio.library.login.oauth2

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.io.model.OAuth2Config
import kotlinx.coroutines.CoroutineScope

class OAuth2TokenProvider(
    private val editionsDownloadToken: OAuth2Config.EditionsDownloadToken,
    private val loginManager: OAuth2LoginManager,
    private val scope: CoroutineScope,
) : TokenProvider {

    override val hasToken: Boolean
        get() =  try {
            when (editionsDownloadToken) {
                OAuth2Config.EditionsDownloadToken.ACCESS -> loginManager.hasAccessToken()
                OAuth2Config.EditionsDownloadToken.ID -> loginManager.hasIdToken()
            }
        } catch (e: Exception) {
            Log.warn("Error checking existence of $editionsDownloadToken: $e")
            // A failing check counts as having no token, so callers see false rather than an
            // exception.
            false
        }

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit,
    ) {
        // The callback runs from inside the launched coroutine, once per call: with the fetched
        // token on success, or with null after a logged exception.
        scope.launchWithOuterScope {
            try {
                val token = when (editionsDownloadToken) {
                    OAuth2Config.EditionsDownloadToken.ACCESS -> loginManager.accessToken()
                    OAuth2Config.EditionsDownloadToken.ID -> loginManager.idToken()
                }
                completion(token)
            } catch (e: Exception) {
                Log.warn("Error fetching $editionsDownloadToken: $e")
                completion(null)
            }
        }
    }
}

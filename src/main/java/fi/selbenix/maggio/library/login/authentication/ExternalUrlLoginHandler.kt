package fi.selbenix.maggio.library.login.authentication

import android.content.Intent
import android.net.Uri
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginSession
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Completes a login that the app started in the browser, when the browser sends the user back to the app
 * (`<m_login_url_scheme>://...`): the OAuth2 redirect is handed to the waiting [OAuth2LoginSession]; the
 * token that an external login or registration page returns is stored and the entitlements are refreshed
 * with it. [onLoginHandled] is called once that is done.
 */
class ExternalUrlLoginHandler(
    private val userProfile: UserProfile,
    private val onLoginHandled: (loggedIn: Boolean) -> Unit,
) {
    private var handledUri: Uri? = null
    private var isLoginInProgress = false

    /**
     * Starts handling [intent] if it returns from a login. Returns `true` while the login is still in
     * progress, i.e. until [onLoginHandled] has been called.
     */
    fun checkLoginIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        if (uri == handledUri) return isLoginInProgress

        if (uri.host == "oauth" && uri.path == "/login") {
            val session = TemporaryObjectHolder.consume<OAuth2LoginSession>("Oauth2Session") ?: return false
            handledUri = uri
            isLoginInProgress = true
            MainScope().launch {
                try {
                    session.handleRedirect(uri)
                } finally {
                    TemporaryObjectHolder.consume<Boolean>("Oauth2LoginInProgress")
                }
                finish(uri.getQueryParameter("code") != null)
            }
            return true
        }

        if (TemporaryObjectHolder.consume<OauthSessionType>("OauthSessionType") != null) {
            val token = uri.getQueryParameter("token") ?: run {
                Log.warn { "No token in login return URL: $uri" }
                return false
            }
            handledUri = uri
            userProfile.distfreeToken = token
            // Without a running app, its start refreshes the entitlements with the stored token.
            val entitlementsProvider = Provider.async?.entitlementsProvider ?: return false
            isLoginInProgress = true
            entitlementsProvider.refreshEntitlementsIgnoringExpiryWithCallback().subscribeBy(
                onSuccess = { finish(entitlementsProvider.jwt != null) },
                onError = { finish(false) },
            )
            return isLoginInProgress
        }
        return false
    }

    private fun finish(loggedIn: Boolean) {
        isLoginInProgress = false
        onLoginHandled(loggedIn)
    }
}

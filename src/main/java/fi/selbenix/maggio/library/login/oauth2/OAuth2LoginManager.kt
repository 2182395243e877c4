/*
 * Manages an OAuth2 sign-in: it runs a login session, keeps the access, ID and refresh tokens in
 * three separate encrypted preference stores, and keeps the access-token expiry time in plain
 * private preferences. After a login, a logout, or a refresh that changes a token, it reads the
 * stores back and publishes them on a shared flow. accessToken() and idToken() refresh the tokens
 * when they are within a minute of expiry and a refresh token exists, then read the store again.
 * The username is taken from a configured path inside a token's JWT payload.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class OAuth2LoginManager(
    context: Context,
    private val config: OAuth2Config,
    private val urlFactory: UrlAsyncFactory,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val scope: CoroutineScope
) {
    /**
     * Uses the default settings (no replay, no buffer), so emit suspends until every current
     * subscriber has received the value, and a value emitted with no subscribers is lost.
     */
    private val credentialsDidChangeMutableFlow = MutableSharedFlow<OAuth2Credentials>()
    val credentialsDidChangeFlow = credentialsDidChangeMutableFlow

    /**
     * Passed to every OAuth2LoginSession this class creates.
     */
    private val scheme = context.getString(R.string.m_login_url_scheme)

    /**
     * Holds only the access-token expiry, stored unencrypted under "OAuth2LoginManager.ExpiresIn"
     * as epoch milliseconds in string form.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("oauth2", Context.MODE_PRIVATE)
    /**
     * Each token type gets its own encrypted preferences file.
     */
    private val prefsForAccessToken = OAuth2EncryptedAccess<OAuth2TokenType.Access>(createEncryptedPrefs(context, "oauth2.access"))
    private val prefsForIdToken = OAuth2EncryptedAccess<OAuth2TokenType.Id>(createEncryptedPrefs(context, "oauth2.id"))
    private val prefsForRefreshToken = OAuth2EncryptedAccess<OAuth2TokenType.Refresh>(createEncryptedPrefs(context, "oauth2.refresh"))

    /**
     * Set while a login is in progress and cleared once session.login returns; refresh() builds
     * its own session and does not use this field.
     */
    private var session: OAuth2LoginSession? = null

    /**
     * The stored expiry date is left in place, but accessToken() only looks at it when an access
     * token exists.
     */
    private fun deleteData() {
        prefsForAccessToken.delete()
        prefsForIdToken.delete()
        prefsForRefreshToken.delete()
    }

    /**
     * Builds the credentials from the stores rather than from a response, so after deleteData()
     * every token in the emitted object is null.
     */
    private suspend fun emitChangedCredentials() {
        credentialsDidChangeMutableFlow.emit(
            OAuth2Credentials(
                accessToken = prefsForAccessToken.read(),
                idToken = prefsForIdToken.read(),
                refreshToken = prefsForRefreshToken.read()
            )
        )
    }

    /**
     * With no stored expiry, the token is returned unchecked. Example: expiry 30 s from now gives
     * 30000 < 60000, so a refresh is attempted if a refresh token exists. refresh() swallows its
     * own failures, so the re-read can return the old token.
     */
    suspend fun accessToken(): String? {
        val accessToken = prefsForAccessToken.read()?.raw ?: return null

        val expirationDate = getExpirationDate()

        expirationDate?.let {
            if (it.time - System.currentTimeMillis() < 60_000 && hasRefreshToken()) {
                // Access token expired, try to refresh tokens
                refresh()

                // Return new access token
                return prefsForAccessToken.read()?.raw
            }
        }

        return accessToken
    }

    /**
     * Reads the store without any expiry check or refresh, and does not suspend.
     */
    fun getCurrentAccessToken(): String? {
        return prefsForAccessToken.read()?.raw
    }

    private fun hasRefreshToken(): Boolean =
        prefsForRefreshToken.read() != null

    fun hasAccessToken(): Boolean =
        prefsForAccessToken.read() != null

    fun hasIdToken(): Boolean =
        prefsForIdToken.read() != null

    suspend fun idToken(): String? {
        val idToken = prefsForIdToken.read()?.raw ?: return null

        val jwtPayload = Jwt.payload(idToken) ?: return null
        // The exp claim is in seconds. For example, exp = 100 gives Date(100000). A missing or
        // zero exp, or a payload that cannot be parsed, returns null instead of the token.
        val expirationDate = jwtPayload.optLong("exp", 0L).takeIf { it > 0 }?.let { Date(it * 1000) } ?: return null

        expirationDate.let {
            if (it.time - Date().time < 60_000 && hasRefreshToken()) {
                // Token expired, try to refresh tokens
                refresh()

                // Return new ID token
                return prefsForIdToken.read()?.raw
            }
        }

        return idToken
    }

    /**
     * The first element of usernameSource picks the token to read, and the second is the path to
     * walk in its payload. Any exception is logged and turned into null.
     */
    fun getUserName(): String? {
        try {
            val usernameSource = config.usernameSource ?: return null

            val jwt = when (usernameSource.first) {
                OAuth2Config.UsernameToken.ID -> prefsForIdToken.read()
                OAuth2Config.UsernameToken.ACCESS -> prefsForAccessToken.read()
            } ?: return null

            val path: List<Any> = usernameSource.second

            val jwtPayload = Jwt.payload(jwt.raw) ?: return null

            // A value at the path that is not a String also gives null.
            return walkObject(jwtPayload, path) as? String
        } catch (e: Throwable) {
            Log.error("Error getting username: $e")
            return null
        }
    }

    fun login(context: Context): Job = scope.launchWithOuterScope {
        try {
            val session = OAuth2LoginSession(config, scheme, urlFactory, privacyPolicyConsent)
            this@OAuth2LoginManager.session = session
            TemporaryObjectHolder.save("Oauth2Session", session)
            TemporaryObjectHolder.save("Oauth2LoginInProgress", true)

            // Suspends until the login flow finishes. Tokens are written only after it returns
            // successfully.
            val response = session.login(context)
            this@OAuth2LoginManager.session = null

            prefsForAccessToken.write(response.accessToken)

            response.idToken?.let { prefsForIdToken.write(it) }
            response.refreshToken?.let { prefsForRefreshToken.write(it) }
            // expiresIn is in seconds. For example, 3600 stores now + 3_600_000 ms.
            setExpirationDate(makeExpirationDate(response.expiresIn))

            Log.info("Logged in successfully")

            // Emit credentials after a successful login
            emitChangedCredentials()
        } catch (throwable: Throwable) {
            Log.error("Error logging in: $throwable")
            // Make sure stale data does not hang around
            deleteData()
        }
    }

    /**
     * Tokens are deleted synchronously before this returns. The emission is launched on the scope
     * so that callers do not suspend.
     */
    fun logOut() {
        deleteData()
        scope.launchWithOuterScope {
            // Emit an "empty" credentials object (null tokens) after a logout
            emitChangedCredentials()
        }
    }

    /**
     * Returns null if the expiry was never written. A stored value that is not numeric makes
     * toLong throw.
     */
    private fun getExpirationDate(): Date? =
        sharedPreferences.getString("OAuth2LoginManager.ExpiresIn", null)?.let { dateString ->
            Date(dateString.toLong())
        }

    private fun setExpirationDate(expirationDate: Date?) {
        sharedPreferences.editAndApply {
            // Writing null through putString removes the key, so a null date clears the stored
            // expiry.
            putString(
                "OAuth2LoginManager.ExpiresIn",
                expirationDate?.let { expiresInDate -> expiresInDate.time.toString() }
            )
        }
    }

    private fun makeExpirationDate(expiresInSeconds: Int): Date {
        val now = System.currentTimeMillis()
        // The 1_000L literal makes the multiplication use Long, so a large expiresIn cannot
        // overflow Int.
        return Date(now + expiresInSeconds * 1_000L)
    }

    suspend fun refresh() {
        // This throws outside the try, so the error reaches the caller. accessToken() and
        // idToken() check hasRefreshToken() first to avoid it.
        val refreshToken = prefsForRefreshToken.read()
            ?: kotlin.error("No refresh token")

        try {
            val session = OAuth2LoginSession(config, scheme, urlFactory, privacyPolicyConsent)
            val response = session.refresh(refreshToken)

            // A token is written only when the response contains it and it differs from the stored
            // one. Tokens missing from the response stay as they are.
            var areTokensUpdated = false

            response.accessToken?.let {
                if (prefsForAccessToken.read()?.raw != it.raw) {
                    prefsForAccessToken.write(it)
                    areTokensUpdated = true
                }
            }

            response.idToken?.let {
                if (prefsForIdToken.read()?.raw != it.raw) {
                    prefsForIdToken.write(it)
                    areTokensUpdated = true
                }
            }

            response.refreshToken?.let {
                if (prefsForRefreshToken.read()?.raw != it.raw) {
                    prefsForRefreshToken.write(it)
                    areTokensUpdated = true
                }
            }

            // The expiry is updated even when no token changed.
            response.expiresIn?.let { setExpirationDate(makeExpirationDate(it.toInt())) }

            // Only emit tokens if one of them has changed
            if (areTokensUpdated) {
                emitChangedCredentials()
            }
        } catch (throwable: Throwable) {
            // Network or parse failures are only logged, and the stored tokens are left untouched.
            Log.error("Error refreshing OAuth2 tokens: $throwable")
        }
    }
}

/**
 * Follows [path] (keys of objects, indices of arrays) from [json] and returns the value found, `null` if the
 * path does not lead to one.
 */
private fun walkObject(json: JSONObject, path: List<Any>): Any? {
    var current: Any = json
    // An empty path returns the root object. A path element that is neither Key nor Index, or a
    // key or index that does not match, ends the walk with null.
    for (element in path) {
        current = when (element) {
            is OAuth2Config.UsernamePathElement.Key -> (current as? JSONObject)?.opt(element.key)
            is OAuth2Config.UsernamePathElement.Index -> (current as? JSONArray)?.opt(element.index)
            else -> null
        } ?: return null
    }
    return current
}

/**
 * Shared preferences named [name] whose keys and values are kept encrypted, with a master key held in the
 * Android keystore.
 */
private fun createEncryptedPrefs(context: Context, name: String): SharedPreferences {
    // A master key is built on each call, once for each of the three encrypted stores.
    val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    return EncryptedSharedPreferences.create(
        context,
        name,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}

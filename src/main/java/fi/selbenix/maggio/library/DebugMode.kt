/*
 * Enables a debug mode from a signed JWT that arrives through an intent URI. didReceiveJwt only
 * stores the raw token in shared preferences. setDebugModeIfNeeded later reads it back, verifies
 * the signature against the embedded public key, and checks the application id and expiry. It then
 * sets both the alpha-build flag and the certificate-pinning switch from that result. The
 * preference key is the only state linking the two calls, and any failure along the way leaves
 * debug mode off.
 */
package fi.selbenix.maggio.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Base64
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Log
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts
import org.spongycastle.jce.provider.BouncyCastleProvider
import java.security.KeyFactory
import java.security.Security
import java.security.spec.X509EncodedKeySpec
import java.util.Date

@SuppressLint("ApplySharedPref")
object DebugMode {

    private val SHARED_PREF_KEY_JWT: String = "DebugMode.jwt"

    /**
     * Registers the SpongyCastle provider when the object is first used; ecPubKeyFromString
     * requests provider "SC", which needs this registration.
     */
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    data class DebugModeSettings(
        val expirationDate: Date,
        val debugModeEnabled: Boolean,
        val applicationId: String,
    ) {
        companion object {
            /**
             * A missing claim or a claim of the wrong type makes a cast throw. The exception is
             * logged and null is returned instead of propagating.
             */
            fun from(jwt: Jws<Claims>): DebugModeSettings? {
                return try {
                    val expirationDate = jwt.payload.expiration
                    val debugModeEnabled = jwt.payload.get("debug_mode") as Boolean
                    val applicationId = jwt.payload.get("application_id") as String
                    DebugModeSettings(
                        expirationDate = expirationDate,
                        debugModeEnabled = debugModeEnabled,
                        applicationId = applicationId,
                    )
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }
            }
        }
    }

    /**
     * Any exception from key decoding, signature verification or parsing, including jjwt's
     * rejection of an expired token, is logged and turned into null.
     */
    private fun decodeJwt(publicKey: String, token: String): Jws<Claims>? {
        return try {
            Jwts.parser().verifyWith(ecPubKeyFromString(publicKey)).build()
                .parseSignedClaims(token);
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }


    @JvmStatic
    fun didReceiveJwt(preferences: SharedPreferences, intent: Intent): Boolean {
        return saveDebugModeSettingsFromIntent(intent, preferences)
    }

    private fun ecPubKeyFromString(
            encodedKey: String
    ): java.security.interfaces.ECPublicKey {
        // The key is Base64 text of an X.509-encoded EC public key.
        val keyFactory = KeyFactory.getInstance("ECDSA", "SC")
        val decodedKey = Base64.decode(encodedKey, Base64.DEFAULT)
        val pubKeySpec = X509EncodedKeySpec(decodedKey)
        return keyFactory.generatePublic(pubKeySpec) as java.security.interfaces.ECPublicKey
    }

    /**
     * Stores the token without verifying it. A URI with host "set" and a token query parameter
     * saves the token and returns true. Any other host, or a missing token, returns false and
     * leaves preferences untouched.
     */
    private fun saveDebugModeSettingsFromIntent(intent: Intent, preferences: SharedPreferences): Boolean {
        val data = intent.data ?: return false

        val host = data.host ?: return false
        if (host  != "set") return false

        val token = data.getQueryParameter("token") ?: return false

        // commit writes synchronously, which is why the class suppresses ApplySharedPref, so the
        // token is persisted before true is returned.
        preferences.edit()
            .putString(SHARED_PREF_KEY_JWT, token)
            .commit()

        return true
    }

    internal fun decodeDebugModeSettings(context: Context, token: String?): DebugModeSettings? {
        if (token == null) return null

        val jwt = decodeJwt(RICHIE_PUB_KEY, token) ?: return null
        val debugModeSettings = DebugModeSettings.from(jwt) ?: return null

        // A correctly signed token issued for another application id is rejected.
        return if (debugModeSettings.applicationId == context.packageName) debugModeSettings else null
    }

    fun setDebugModeIfNeeded(context: Context, preferences: SharedPreferences) {
        val debugModeSettings = decodeDebugModeSettings(context, preferences.getString(SHARED_PREF_KEY_JWT, null))
        val isDebugModeSet = debugModeSettings?.debugModeEnabled ?: false
        // With no valid settings, expiry falls back to 0, so the comparison below is false.
        val debugModeSetExpirationDate = debugModeSettings?.expirationDate?.time ?: 0
        val currentDate: Date = Date()
        // check if JWT is signed and not expired
        val enableDebugMode = isDebugModeSet and (debugModeSetExpirationDate > currentDate.time)
        // Runs on every call, so a missing, invalid or expired token switches both flags back off
        // rather than leaving them as they were.
        AlphaBuildSettings.INSTANCE.setAlphaBuild(enableDebugMode)
        UrlDownloadQueueSettingsPrivateApi.setCertificatePinningDisabled(enableDebugMode)
    }

    private const val RICHIE_PUB_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy\nMT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA=="
}

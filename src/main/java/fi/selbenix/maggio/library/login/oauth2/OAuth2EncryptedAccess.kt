/*
 * Keeps one token of a fixed kind in the given SharedPreferences: read gives null until write
 * stores one, and again after delete.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.SharedPreferences
import fi.selbenix.common.extensions.editAndApply

internal class OAuth2EncryptedAccess<Type: OAuth2TokenType>(
    private val prefs: SharedPreferences,
) {

    /**
     * The stored string is wrapped without checking its kind; Type comes only from the caller.
     */
    fun read(): OAuth2Token<Type>? =
        prefs.getString(PREF_TOKEN, null)?.let { OAuth2Token(it) }

    fun write(token: OAuth2Token<Type>) {
        prefs.editAndApply {
            putString(PREF_TOKEN, token.raw)
        }
    }

    fun delete() {
        prefs.editAndApply {
            remove(PREF_TOKEN)
        }
    }

    private companion object {
        /**
         * Every instance uses this one key, so two instances sharing the same SharedPreferences
         * would overwrite each other's token.
         */
        private const val PREF_TOKEN = "token"
    }
}

/*
 * Returns a random UUID string kept in the given preferences, creating and saving it on the first
 * call so that later calls return the same value.
 */
package fi.selbenix.common.analytics

import android.content.SharedPreferences
import java.util.UUID

class AppInstallIdentifier(private val prefs: SharedPreferences) {

    fun getId(): String {
        var id = prefs.getString(APP_INSTALL_ID_KEY, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(APP_INSTALL_ID_KEY, id).apply()
        }

        return id
    }

    companion object {
        private const val APP_INSTALL_ID_KEY = "app_install_id"
    }
}

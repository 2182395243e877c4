package fi.selbenix.maggio.library

import android.content.Context
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils

object AppUtils {
    /**
     * Preferences key of the restart identifier that the app last restarted for.
     */
    private const val FORCE_FOREGROUND_RESTART_IDENTIFIER_KEY = "force_foreground_restart_identifier"

    /**
     * Restarts the whole app process, starting again from the launch activity.
     */
    fun restartApp(context: Context) {
        ProcessPhoenix.triggerRebirth(context)
    }

    /**
     * Written with commit, not apply, so the identifier is on disk before restartApp ends the
     * process.
     */
    fun saveForceForegroundRestartIdentifier(context: Context, identifier: String?) {
        AndroidVersionUtils.legacyPreferences(context).edit()
            .putString(FORCE_FOREGROUND_RESTART_IDENTIFIER_KEY, identifier)
            .commit()
    }

    /**
     * Restarts the app when the app config names another restart identifier than the one the app was started with.
     */
    fun restartAppIfIdentifierHasChanged(context: Context, identifier: String?) {
        val savedIdentifier = AndroidVersionUtils.legacyPreferences(context)
            .getString(FORCE_FOREGROUND_RESTART_IDENTIFIER_KEY, null)
        // A null identifier never restarts. A first identifier seen while none is saved does
        // restart, once.
        if (identifier != null && identifier != savedIdentifier) {
            Log.info("Force foreground restart identifier changed from $savedIdentifier to $identifier, restarting")
            // Saved before the restart so the next start sees the same identifier and does not
            // restart again.
            saveForceForegroundRestartIdentifier(context, identifier)
            restartApp(context)
        }
    }
}

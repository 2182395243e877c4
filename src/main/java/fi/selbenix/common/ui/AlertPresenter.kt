/*
 * Presents a list of alerts one after another as dialogs. presentAlerts takes the head of the list
 * and passes presentAlert a continuation that recurses on the rest. presentAlert either runs that
 * continuation at once to skip the alert, or hands it to showAlert, which runs it when a button is
 * tapped or the dialog is cancelled. A per-alert "lastshown" timestamp in SharedPreferences,
 * written when a dialog is shown, decides whether ALWAYS, ONCE and modified alerts appear again.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.Date

object AlertPresenter {
    fun presentAlerts(context: Context, alerts: List<AlertDescription>, preferencesName: String? = null) {
        // An empty list ends the recursion.
        val alert = alerts.firstOrNull() ?: return

        // With no preferences name, preferences come from AndroidVersionUtils.legacyPreferences.
        val sharedPreferences = preferencesName?.let {
            context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        } ?: AndroidVersionUtils.legacyPreferences(context)

        presentAlert(context, sharedPreferences, alert) {
            presentAlerts(context, alerts.drop(1), preferencesName)
        }
    }

    private fun presentAlert(context: Context, sharedPreferences: SharedPreferences, alertDescription: AlertDescription, function: () -> Unit) {
        val appVersion = AndroidVersionUtils.packageInfo(context).versionCode
        val maxVersion = alertDescription.maxVersion
        val lastShownCheckKey = "lastshown " + alertDescription.identifier
        val lastShown = sharedPreferences.getLong(lastShownCheckKey, 0)
        val now = Date().time
        // ALWAYS alerts repeat only after more than five minutes (300000 ms). For example, last
        // shown at 1000000 with now at 1200000 is a gap of 200000, so the alert is skipped.
        val shouldShowBecauseAlways = alertDescription.nagType == AlertDescription.NagType.ALWAYS && now - lastShown > 5 * 60 * 1000L
        val shouldShowBecauseOnce = alertDescription.nagType == AlertDescription.NagType.ONCE && lastShown == 0L
        val shouldQuitBecauseAlways = alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT
        // A missing modified date becomes 0, which can never exceed a stored timestamp.
        val showBecauseModified = (alertDescription.modified?.time ?: 0L) > lastShown

        // An alert whose identifier matches the stored lastAlertIdentifierKey is skipped whatever
        // its nag type.
        if (sharedPreferences.getString("lastAlertIdentifierKey", null) == alertDescription.identifier) {
            function()
        } else if (maxVersion != null && appVersion > maxVersion) {
            function()
        } else if (shouldShowBecauseAlways || shouldShowBecauseOnce || shouldQuitBecauseAlways || showBecauseModified) {
            showAlert(context, alertDescription, function)
            // show does not block, so the timestamp is saved before the user answers.
            sharedPreferences.edit().putLong(lastShownCheckKey, now).apply()
        } else {
            function()
        }
    }

    private fun showAlert(context: Context, alertDescription: AlertDescription, function: (() -> Unit)?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(alertDescription.title)

        builder.setItems(
            alertDescription.buttons.map { it.title }.toTypedArray()
        ) { dialog: DialogInterface, which: Int ->
            val button = alertDescription.buttons[which]
            button.actionUrl?.let {
                CommonIntentLauncher.openUrl(it.toString(), context)
            }

            // ALWAYS_QUIT ends the process, so later alerts in the list are never reached.
            if (alertDescription.nagType === AlertDescription.NagType.ALWAYS_QUIT) {
                System.exit(0)
            } else {
                function?.let { it() }
            }
        }

        // Back or an outside tap is handled like a button tap, minus any URL.
        builder.setOnCancelListener {
            if (alertDescription.nagType === AlertDescription.NagType.ALWAYS_QUIT) {
                System.exit(0)
            } else {
                function?.let { it() }
            }
        }

        val alertDialog = builder.create()

        alertDialog.show()
    }
}

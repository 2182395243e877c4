/*
 * Shows a user profile's configured alerts one after another on the given lifecycle scope. If the
 * profile is legacy-authenticated and its OAuth2 config carries an old-authentication alert, the
 * user is logged out and a dialog is shown. The coroutine suspends until that dialog is dismissed.
 * Only then are the app config's alert configurations passed to AlertPresenter.
 */
package fi.selbenix.maggio.library.ui.alerts

import android.app.AlertDialog
import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.ui.AlertPresenter
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class StandaloneAlertPresenter(
    private val context: Context,
    private val scope: LifecycleCoroutineScope,
) {

    private val logOutInteractor: LogOutInteractor = LogOutInteractor()
    /**
     * Read from Provider on every access and may be null, in which case tapping the sign-in button
     * opens nothing.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    private fun showAlertIfNeeded(userProfile: UserProfile) {
        // Without an app config no alert is shown at all.
        val appConfig = userProfile.appConfig ?: return
        val alertConfiguration = appConfig.alertConfiguration
        AlertPresenter.presentAlerts(context, listOf(alertConfiguration), AndroidVersionUtils.preferencesName(context))
    }

    private suspend fun showOAuth2LoginMigrationAlertIfNeeded(userProfile: UserProfile) {
        val appConfig = userProfile.appConfig ?: return
        val oauth2Config = appConfig.oauth2Config ?: return
        val oldAuthenticationAlert = oauth2Config.oldAuthenticationAlert
        // Both conditions must hold; otherwise neither logout nor dialog happens.
        if (oldAuthenticationAlert != null && userProfile.isLegacyAuthenticated) {
            logOutInteractor.logOut(false)
            showOldAuthAlert(oldAuthenticationAlert)
        }
    }

    private suspend fun showOldAuthAlert(oldAuthenticationAlert: OAuth2Config.OldAuthenticationAlert) {
        // Returns only once the dialog has been dismissed or has failed to show, which keeps the
        // app config alert from overlapping it.
        return suspendCancellableCoroutine { cont ->
            val builder = AlertDialog.Builder(context)
            val titleView = TextView(context).apply {
                text = oldAuthenticationAlert.title
                val margin = context.resources.getDimensionPixelSize(R.dimen.m_activity_horizontal_margin)
                setPadding(margin, margin, margin, margin)
                // The dimension is read as a pixel size, so COMPLEX_UNIT_PX applies it without
                // further scaling.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelSize(R.dimen.m_alert_font_size).toFloat())
            }
            builder.setCustomTitle(titleView)
            builder.setMessage(oldAuthenticationAlert.message)
            // AlertDialog buttons dismiss the dialog after their click handlers, so this listener
            // is the resume point for every button and for cancelling.
            builder.setOnDismissListener {
                cont.resume(Unit)
            }
            // The button is added only when a title is configured.
            oldAuthenticationAlert.logInButtonTitle?.let { username ->
                builder.setPositiveButton(username) { _, _ ->
                    navigationCoordinator?.showModalSignInView(emptyMap())
                }
            }
            oldAuthenticationAlert.closeButtonTitle?.let { username ->
                builder.setNegativeButton(username) { _, _ ->
                    // Do nothing
                }
            }
            // If building or showing fails, the error is logged and the coroutine resumed so the
            // app config alert still runs.
            try {
                builder.create().show()
            } catch (e: Exception) {
                Log.error(e)
                cont.resume(Unit)
            }
        }
    }

    /**
     * Shows the OAuth2 login migration alert if needed, then checks the app configuration in [userProfile] and shows its alert configuration in [context] if there is one
     */
    fun showAppConfigAlertIfNeeded(userProfile: UserProfile) {
        // The migration alert finishes before the app config alert is presented.
        scope.launchWithOuterScope {
            showOAuth2LoginMigrationAlertIfNeeded(userProfile)
            showAlertIfNeeded(userProfile)
        }
    }
}

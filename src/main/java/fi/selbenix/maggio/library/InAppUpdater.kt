/*
 * Runs Play in-app updates for one activity. checkForUpdates requests AppUpdateInfo,
 * startUpdateIfAvailable compares the installed version's staleness with the config thresholds to
 * choose an immediate update, a flexible update or none, and startUpdate launches the Play flow.
 * After the user accepts a flexible flow, a listener shows an indefinite snackbar once the
 * download finishes, and its button installs the update. The isDestroyed flag, set by onDestroy,
 * keeps late callbacks from starting flows or showing snackbars, and lastFlexibleUpdateShown
 * throttles repeated checks.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.ktx.isFlexibleUpdateAllowed
import com.google.android.play.core.ktx.isImmediateUpdateAllowed
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import java.util.Date
import kotlin.system.exitProcess

class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View,
    private val localeContext: LocaleContext,
) {
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    private var isDestroyed = false
    /**
     * Set when a flexible flow starts. While it is null, checkForUpdates is never throttled.
     */
    private var lastFlexibleUpdateShown: Date? = null

    private fun monitorFlexibleUpdate() {
        // Declared as a nullable var before it is assigned so the lambda can refer to itself and
        // unregister.
        var listener: InstallStateUpdatedListener? = null
        listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateCompletedNotification()
            }

            // DOWNLOADED is listed here too, so the listener is removed in the same callback that
            // shows the snackbar and the snackbar appears at most once per monitored flow.
            if (state.installStatus() == InstallStatus.INSTALLED ||
                state.installStatus() == InstallStatus.CANCELED ||
                state.installStatus() == InstallStatus.FAILED ||
                state.installStatus() == InstallStatus.DOWNLOADED
            ) {
                listener?.let { appUpdateManager.unregisterListener(it) }
            }
        }
        appUpdateManager.registerListener(listener)
    }

    private fun showUpdateCompletedNotification() {
        if (isDestroyed) {
            return
        }

        Snackbar.make(
            snackbarView,
            localeContext.getString(R.string.ui_app_update_snackbar_title),
            Snackbar.LENGTH_INDEFINITE,
        ).setAction(localeContext.getString(R.string.ui_app_update_snackbar_button)) {
            // Triggers installation of the downloaded update, which restarts the app.
            appUpdateManager.completeUpdate()
        }.setActionTextColor(
            ResourcesCompat.getColor(
                activity.resources,
                R.color.m_app_update_button_color,
                null,
            ),
        ).show()
    }

    private fun startUpdate(
        info: AppUpdateInfo,
        options: AppUpdateOptions,
    ) {
        if (isDestroyed) {
            return
        }

        if (options.appUpdateType() == AppUpdateType.FLEXIBLE) {
            // Recorded before the flow runs, so a later check inside the throttle window is
            // skipped whether the user accepts or declines.
            lastFlexibleUpdateShown = Date()
        }

        appUpdateManager.startUpdateFlow(info, activity, options).addOnSuccessListener { result ->
            if (options.appUpdateType() == AppUpdateType.IMMEDIATE && result == 0) {
                exitProcess(0)
            }

            if (result == Activity.RESULT_OK) {
                if (options.appUpdateType() == AppUpdateType.FLEXIBLE) {
                    // The download is monitored only after the user accepts the flexible flow.
                    monitorFlexibleUpdate()
                }
            } else {
                Log.warn { "Update failed with result: $result" }
            }
        }
    }

    private fun startUpdateIfAvailable(info: AppUpdateInfo) = when (info.updateAvailability()) {
        UpdateAvailability.UNKNOWN,
        UpdateAvailability.UPDATE_NOT_AVAILABLE,
        -> Unit
        UpdateAvailability.UPDATE_AVAILABLE -> {
            // Unknown staleness counts as 0 days, so an update starts only if a threshold is 0 or
            // less.
            val staleDays = info.clientVersionStalenessDays() ?: 0

            val shouldStartFlexibleUpdate = staleDays >= config.flexibleUpdateThreshold
            val shouldStartImmediateUpdate = staleDays >= config.immediateUpdateThreshold

            // The immediate threshold wins and falls back to flexible when immediate is not
            // allowed. With flexible 3 and immediate 7: 5 days gives FLEXIBLE, and 8 days gives
            // IMMEDIATE, or FLEXIBLE if only that is allowed.
            val updateType: Int? = if (shouldStartImmediateUpdate) {
                when {
                    info.isImmediateUpdateAllowed -> {
                        AppUpdateType.IMMEDIATE
                    }
                    info.isFlexibleUpdateAllowed -> {
                        AppUpdateType.FLEXIBLE
                    }
                    else -> {
                        null
                    }
                }
            } else if (shouldStartFlexibleUpdate && info.isFlexibleUpdateAllowed) {
                AppUpdateType.FLEXIBLE
            } else {
                null
            }

            // A null type yields null options, and the branch then starts no flow.
            val options = updateType?.let(AppUpdateOptions::defaultOptions)

            if (options != null) {
                startUpdate(info, options)
            } else {
                null
            }
        }
        UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
            // An immediate update already in progress is resumed by launching the immediate flow
            // again.
            startUpdate(info, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
        }
        else -> Log.warn { "Unknown update availability: ${info.updateAvailability()}" }
    }

    /**
     * Checks for in-app updates.
     *
     * This method requests the update info asynchronously and immediately returns.
     * The result is handled on the main thread.
     */
    fun checkForUpdates() {
        lastFlexibleUpdateShown?.let {
            // Skips the check while a flexible flow was shown within the last ONE_DAY_IN_MILLIS.
            if (Date().time - it.time < ONE_DAY_IN_MILLIS) {
                return
            }
        }

        if (!config.isEnabled) {
            return
        }

        // The request is asynchronous and only a success listener is attached, so a failed request
        // just produces no update UI.
        appUpdateManager.appUpdateInfo.addOnSuccessListener(::startUpdateIfAvailable)
    }

    /**
     * Marks the updater as destroyed; no further update UI is shown afterwards.
     */
    fun onDestroy() {
        isDestroyed = true
    }

    private companion object {
        private const val ONE_DAY_IN_MILLIS = 60 * 1000 * 60 * 20
    }
}

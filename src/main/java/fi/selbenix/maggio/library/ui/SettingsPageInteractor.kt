/*
 * Handles the actions of a settings screen. Each method turns a user tap into a call to
 * navigation, analytics, the offline news cache, debug info, purchase restore or a launched
 * intent. Most methods are one-line delegations to constructor dependencies, with the Activity
 * used as the context for dialogs, intents and restart. Changing the storage location is the one
 * multi-step flow: the instance method asks for confirmation, and only the positive button reaches
 * the companion method, which stores the option, deletes app data and restarts the app.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.DataStorage
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.event.onSettingsExternalLinkTapped
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.DebugInfoSender
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.LocaleContext

class SettingsPageInteractor(
    private val activity: Activity,
    private val settingsNewsCache: SettingsNewsCache?,
    private val localeContext: LocaleContext,
    private val navigationCoordinator: NavigationCoordinator,
    private val universalLinkOpener: IUniversalLinkOpener,
    private val iapRestorer: IapRestorer,
) {

    /**
     * Both helpers are created once per interactor and reused by every later sign-out and
     * debug-info call.
     */
    private val logOutInteractor = LogOutInteractor()
    private val debugInfoSender = DebugInfoSender(activity)

    fun doSignIn() {
        SettingsPageAnalyticsHelper.onUserTouchedLoginButton()
        navigationCoordinator.showModalSignInView(emptyMap())
    }

    fun register() {
        navigationCoordinator.showModalRegisterUserView(emptyMap())
    }

    fun doSignOut() {
        SettingsPageAnalyticsHelper.onUserTouchedLogoutButton()
        logOutInteractor.logOut(true)
    }

    fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, cancelCallback: () -> Unit) {
        // Picking the option already in use returns before any dialog, so cancelCallback is not
        // invoked on this path.
        if (storageLocation == userProfile.storageLocation) {
            return
        }
        AlertDialog.Builder(activity).apply {
            setTitle(localeContext.getString(R.string.ui_data_storage_alert_title))
            setMessage(localeContext.getString(R.string.ui_data_storage_alert_message))
            // The lambda passes an Activity as its third argument, so it resolves to the companion
            // overload rather than calling this method again.
            setPositiveButton(
                localeContext.getString(R.string.ui_data_storage_alert_positive),
                { _, _ ->
                    setStorageLocation(userProfile, storageLocation, activity)
                }
            )
            setNegativeButton(
                localeContext.getString(R.string.ui_data_storage_alert_negative),
                { _, _ ->
                    cancelCallback.invoke()
                }
            )
            // Dismissing the dialog by back or an outside tap also reports a cancel, the same as
            // the negative button.
            setOnCancelListener {
                cancelCallback.invoke()
            }
        }.also {
            // If creating or showing the dialog throws, the error is only logged and neither
            // callback runs.
            try {
                it.create().show()
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    fun openSettingsDevelopmentScreen() {
        navigationCoordinator.openSettingsDevelopmentScreen()
    }

    fun startOfflineNewsDownload() {
        // With no cache supplied, this and the next two methods do nothing.
        settingsNewsCache?.cache()
    }

    fun cancelNewsDownload() {
        settingsNewsCache?.cancel()
    }

    fun deleteNewsCache() {
        settingsNewsCache?.delete()
    }

    fun openDisplaySettings() {
        activity.startActivity(Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS))
    }

    fun openLegalInformationActivity() {
        activity.startActivity(TextDisplayActivity.createIntent(activity, TextContent.StringResource(R.raw.licenses)))
    }

    fun doShowDebugInfo() {
        // When no debug info is available, no screen is opened.
        val debugInfo = debugInfoSender.getDebugInfo() ?: return
        activity.startActivity(TextDisplayActivity.createIntent(activity, TextContent.RawString(debugInfo)))
    }

    fun doSendDebugInfo() {
        debugInfoSender.sendDebugInfo()
    }

    fun doShowPushNotificationSettings() {
        navigationCoordinator.showPushNotificationSettingsUI()
    }

    fun doShowPrivacyPolicy() {
        navigationCoordinator.showPrivacyPolicyFragment()
        SettingsPageAnalyticsHelper.onPrivacyPolicyConsentButtonTapped()
    }

    fun openExternalUrl(url: String, context: Context) {
        universalLinkOpener.tryToOpenUniversalLink(
            url,
            NavigationSource.UniversalLink,
            null,
            {}
        ).apply {
            // The URL falls back to CommonIntentLauncher only when the universal-link opener
            // reports NOT_HANDLED.
            if (this == SelectionItemAction.NOT_HANDLED) {
                CommonIntentLauncher.openUrl(url, context)
            }
        }
        // The tap event is recorded whether or not the link was handled internally.
        onSettingsExternalLinkTapped(url)
    }

    fun doRestorePurchases() {
        iapRestorer.restorePurchases(activity)
    }

    fun openAsset(asset: String) {
        navigationCoordinator.showViewFromAsset(asset)
    }

    fun doDeleteAccount(userProfile: UserProfile, urlTemplate: String) {
        // Without a user name, no URL is opened.
        userProfile.userName?.let { userName ->
            val encodedName = Base64.encode(userName.toByteArray(Charsets.UTF_8), Base64.URL_SAFE)
                .toString(Charsets.UTF_8)
            // replace substitutes every "{base64}" placeholder in the template with the URL-safe
            // Base64 text of the UTF-8 name.
            val url = urlTemplate.replace("{base64}", encodedName)
            CommonIntentLauncher.openUrl(url, activity)
        }
    }

    companion object {

        @JvmStatic
        fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, activity: Activity) {
            // The new option is saved before data is wiped, so the restarted app starts with the
            // chosen storage.
            userProfile.storageLocation = storageLocation
            clearAndDeleteAppData(userProfile, activity)
            AppUtils.restartApp(activity)
        }

        private fun clearAndDeleteAppData(profile: UserProfile, activity: Activity) {
            // Stored ETags are cleared together with the files, so no saved ETag refers to content
            // that was deleted.
            profile.clearETags()
            // The directory of every storage option is deleted, not just the old one, and an
            // option with no directory is skipped.
            for (option in StorageOption.entries) {
                DataStorage.storageDir(activity, option)?.let {
                    Helpers.deleteDirectory(it)
                }
            }
        }
    }
}

/*
 * Models the closed set of buttons a settings screen can show, each as a data class carrying a
 * title, a display config and an enabled flag, with a few adding a payload such as a URL, an asset
 * name or a URL template. Because the interface is sealed, a when over SettingsButton can cover
 * every variant without an else branch.
 */
package fi.selbenix.maggio.library.ui

sealed interface SettingsButton : SettingsButtonItem {
    val title: String
    /**
     * Nullable here only so AppVersion can omit it; every other variant requires a non-null
     * ButtonUiConfig.
     */
    val uiConfig: ButtonUiConfig?
    val isEnabled: Boolean

    /**
     * Every parameter has a default, so AppVersion() alone builds one with an empty title and no
     * config.
     */
    data class AppVersion(
        override val title: String = "",
        override val uiConfig: ButtonUiConfig? = null,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class DisplaySettings(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    /**
     * Unlike most variants, this one and the two download buttons below have no isEnabled default,
     * so each caller must state whether the button is active.
     */
    data class DeleteNewsCache(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    data class StartOfflineNewsDownload(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    data class CancelNewsDownload(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean,
    ) : SettingsButton

    data class RestorePurchases(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class ManagePushNotifications(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class ManagePrivacyPolicyConsent(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    /**
     * The url parameter follows the defaulted isEnabled, so callers that omit isEnabled must pass
     * url by name.
     */
    data class ExternalUrl(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
        val url: String,
    ) : SettingsButton

    data class Asset(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
        val asset: String,
    ) : SettingsButton

    /**
     * Here urlTemplate sits before isEnabled, so the third positional argument is the template,
     * unlike in ExternalUrl and Asset.
     */
    data class DeleteAccount(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        val urlTemplate: String,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class Register(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SignIn(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SignOut(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class ShowDebugInfo(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    data class SendDebugInfo(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton

    /**
     * As with every variant, equality compares all fields, so two instances that differ only in
     * isEnabled are unequal.
     */
    data class OpenDevelopmentScreen(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        override val isEnabled: Boolean = true,
    ) : SettingsButton
}

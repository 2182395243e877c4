/*
 * Represents settings-screen rows as a sealed set of data classes. Each variant passes its fixed
 * SettingsItemType to the base constructor, so code can branch on itemType alone, and only Toggle
 * and ButtonGroup carry an optional UiConfig.
 */
package fi.selbenix.maggio.library.ui

import android.text.SpannableString

sealed class SettingsViewModelItem(
    val itemType: SettingsItemType,
) {

    data class Toggle(
        val title: String,
        val description: String,
        val toggleStrings: List<String>,
        val selectedIndex: Int,
        val toggleType: ToggleType,
        val uiConfig: UiConfig? = null,
    ) : SettingsViewModelItem(SettingsItemType.TOGGLE)

    data class ButtonGroup(
        val title: String?,
        val items: List<SettingsButtonItem>,
        val description: String?,
        val uiConfig: UiConfig? = null,
    ) : SettingsViewModelItem(SettingsItemType.BUTTON_GROUP)

    data class AppVersion(
        val text: SpannableString,
        val button: SettingsButton.AppVersion = SettingsButton.AppVersion(),
    ) : SettingsViewModelItem(SettingsItemType.APP_VERSION)
}

/*
 * Groups the font, text colors, background and capitalization used to style a button.
 */
package fi.selbenix.maggio.library.ui

import android.content.res.ColorStateList

data class ButtonUiConfig(
    val font: UiConfig.Font,
    val textColor: ColorStateList,
    val background: SettingsBackgroundConfig,
    val isAllCaps: Boolean
)

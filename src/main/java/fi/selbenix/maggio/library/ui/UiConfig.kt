/*
 * Groups optional styling for titles, descriptions, cards and toggles, with each color held as a
 * plain Int.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Typeface

data class UiConfig(
    val titleFont: Font?,
    val titleColor: Int?,
    val descriptionColor: Int?,
    val cardBackground: SettingsBackgroundConfig?,
    val toggleFont: Font?,
    val toggleSelectionColor: Int?,
) {

    /**
     * Pairs an Android Typeface with its text size.
     */
    data class Font(val typeface: Typeface, val size: Float)
}

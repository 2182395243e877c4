/*
 * Applies typeface, sp text size, text color, background and the all-caps setting to buttons,
 * either from raw values or from config objects that are resolved first.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView

import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ButtonUiConfig
import fi.selbenix.maggio.library.ui.RoundBorderBackgroundDrawableKt

/**
 * Resolves the font by name through the asset-pack typeface helper and the colors for the current
 * theme. It builds a rounded, bordered background sized from dimension resources, then passes
 * everything to the Int-color overload.
 */
fun configureButtonStyle(
    button: Button,
    buttonDisplayConfig: ButtonDisplayConfig
) {
    configureButtonStyle(
        button,
        typeface(buttonDisplayConfig.font.name),
        buttonDisplayConfig.font.size,
        buttonDisplayConfig.textColor.colorForCurrentTheme(button.context),
        RoundBorderBackgroundDrawableKt.createRoundBorderBackground(
            button.resources.getDimension(R.dimen.m_button_corner_radius),
            buttonDisplayConfig.backgroundColor.colorForCurrentTheme(button.context), button.resources
                .getDimension(R.dimen.m_button_stroke_width),
            buttonDisplayConfig.borderColor.colorForCurrentTheme(button.context)
        ),
        buttonDisplayConfig.allCaps
    )
}

fun configureButtonStyle(
    button: Button,
    typeface: Typeface,
    textSizeSp: Float,
    textColor: Int,
    background: Drawable,
    allCaps: Boolean
) {
    button.typeface = typeface
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
    button.setTextColor(textColor)
    button.background = background
    button.isAllCaps = allCaps
}

/**
 * Same steps as the Int overload, but the ColorStateList lets the text color change with the
 * button's state.
 */
fun configureButtonStyle(
    button: Button,
    typeface: Typeface,
    textSizeSp: Float,
    textColor: ColorStateList,
    background: Drawable,
    allCaps: Boolean
) {
    button.typeface = typeface
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
    button.setTextColor(textColor)
    button.background = background
    button.isAllCaps = allCaps
}

/**
 * Sets only font, size, color and caps; the view keeps whatever background it already has.
 */
fun configureTextButtonStyle(
    button: TextView,
    buttonUiConfig: ButtonUiConfig
) {
    button.typeface = buttonUiConfig.font.typeface
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonUiConfig.font.size)
    button.setTextColor(buttonUiConfig.textColor)
    button.isAllCaps = buttonUiConfig.isAllCaps
}

/*
 * Groups a text size, a themed color group and a typeface that is built on first access and then
 * reused.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.content.Context
import android.graphics.Typeface

import fi.selbenix.common.appconfig.ColorGroup

class TextViewStyle(val typefaceFactory: () -> Typeface, val textSizeSP: Float, val color: ColorGroup) {

    val typeface: Typeface by lazy { typefaceFactory() }

    /**
     * Looks up the color for the theme of the given context on each call.
     */
    fun color(context: Context): Int {
        return color.colorForCurrentTheme(context)
    }

}

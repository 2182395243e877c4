/*
 * Swaps in a fixed typeface when text is both measured and drawn, so layout widths match the
 * rendered glyphs.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

internal class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    override fun updateDrawState(paint: TextPaint) {
        applyTypeface(paint)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint)
    }

    /**
     * Only the typeface changes; size and color stay as set.
     */
    private fun applyTypeface(paint: Paint) {
        paint.typeface = typeface
    }
}

/*
 * A text view that breaks lines so they come out roughly equal in length, and never inserts
 * hyphens.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.graphics.text.LineBreaker
import android.text.Layout.HYPHENATION_FREQUENCY_NONE
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class BalancedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    init {
        hyphenationFrequency = HYPHENATION_FREQUENCY_NONE
        breakStrategy = LineBreaker.BREAK_STRATEGY_BALANCED
    }
}

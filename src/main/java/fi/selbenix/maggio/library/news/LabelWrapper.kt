/*
 * Wraps one TextView in a FrameLayout, exposed to callers as label.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

class LabelWrapper(context: Context) : FrameLayout(context) {
    val label = TextView(context)

    init {
        // Added at construction, so label is the first child.
        addView(label)
    }
}

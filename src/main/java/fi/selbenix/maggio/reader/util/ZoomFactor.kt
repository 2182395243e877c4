@file:JvmName("ZoomFactor")

package fi.selbenix.maggio.reader.util

import android.content.Context
import kotlin.math.max

/**
 * Returns the system font scale, but never less than 1.
 */
fun zoomFactor(context: Context): Float {
    return max(context.resources.configuration.fontScale, 1.0f)
}

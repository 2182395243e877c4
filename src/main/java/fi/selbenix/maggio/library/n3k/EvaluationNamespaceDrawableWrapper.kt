/*
 * Answers size queries on a drawable. Its aspectRatio uses the unscaled intrinsic width and
 * height, while width and height go through the scaler; other names give null.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable

data class EvaluationNamespaceDrawableWrapper(val drawable: Drawable, val scaler: ValueScaler) : EvaluationNamespace {
    override operator fun get(name: String): Any? = when (name) {
        "aspectRatio" -> drawable.intrinsicWidth.toDouble() / drawable.intrinsicHeight
        "width" -> scaler.scalePixels(drawable.intrinsicWidth.toDouble())
        "height" -> scaler.scalePixels(drawable.intrinsicHeight.toDouble())

        else -> null
    }
}

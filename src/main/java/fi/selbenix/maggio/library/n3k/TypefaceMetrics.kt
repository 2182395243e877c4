/*
 * Measures font metrics by setting up a fresh Paint with the descriptor's typeface and size. The
 * result is stored, so later lookups for an equal descriptor return the stored object.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches the font metrics measured with an android Paint for each font descriptor.
 */
class TypefaceMetrics {
    /**
     * Entries are keyed by descriptor equality, so FontDescriptor's equals and hashCode decide
     * when metrics are reused.
     */
    private val cache = ConcurrentHashMap<FontDescriptor, Paint.FontMetrics>()
    fun metricsForFontDescriptor(descriptor: FontDescriptor): Paint.FontMetrics {
        val metrics = cache[descriptor]
        if (metrics != null) {
            return metrics
        }
        val paint = Paint()
        paint.typeface = descriptor.typeface
        paint.textSize = descriptor.size.toFloat()
        val fontMetrics = paint.fontMetrics
        cache[descriptor] = fontMetrics
        return fontMetrics
    }
}

/*
 * Provides one Paint for each instance. The Paint is built on the first getPaint call with
 * anti-aliasing, bitmap filtering and dithering turned on, then reused.
 */
package fi.selbenix.maggio.reader.editions.compose;

import android.graphics.Paint;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PageItemImagePaintContext {
    public static final int $stable = 8;
    /**
     * LazyKt.lazy with no mode is synchronized, so concurrent first calls still create only one
     * Paint.
     */
    private final Lazy paint$delegate = LazyKt.lazy(PageItemImagePaintContext::createPaint);

    private static Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        return paint;
    }

    public final Paint getPaint() {
        return (Paint) this.paint$delegate.getValue();
    }
}

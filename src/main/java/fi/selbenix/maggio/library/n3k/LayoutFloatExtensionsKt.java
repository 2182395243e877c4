/*
 * Converts between dp and pixels using the system display metrics from Resources.getSystem(), not
 * the metrics of an app context.
 */
package fi.selbenix.maggio.library.n3k;

import android.content.res.Resources;
import android.util.TypedValue;

public final class LayoutFloatExtensionsKt {
    /**
     * At density 2.0, 10 dp gives 20 px, and pxToPoints divides by that density to turn 20 back
     * into 10.
     */
    public static final float dpToPixels(float f) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, Resources.getSystem().getDisplayMetrics());
    }

    public static final float pxToPoints(float f) {
        return f / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Narrows the value to float first, so any precision beyond float is lost.
     */
    public static final double dpToPixels(double d) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) d, Resources.getSystem().getDisplayMetrics());
    }

    public static final double pxToPoints(double d) {
        return d / Resources.getSystem().getDisplayMetrics().density;
    }
}

/*
 * Sets up a GradientDrawable at construction with a fill color, a corner radius and a border
 * stroke.
 */
package fi.selbenix.maggio.library.ui;

import android.graphics.drawable.GradientDrawable;

public final class RoundBorderBackgroundDrawable extends GradientDrawable {

    public final static int        $stable = 0;

    public RoundBorderBackgroundDrawable(int color, int strokeColor, float strokeWidth, float cornerRadius) {
        setColor(color);
        setCornerRadius(cornerRadius);
        // The cast drops the fraction, so a width of 2.7 gives a 2-pixel stroke.
        setStroke((int) strokeWidth, strokeColor);
    }
}

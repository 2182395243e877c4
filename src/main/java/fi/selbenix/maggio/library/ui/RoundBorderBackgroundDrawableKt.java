/*
 * A static factory that returns the rounded, bordered background drawable.
 */
package fi.selbenix.maggio.library.ui;

import android.graphics.drawable.Drawable;

public final class RoundBorderBackgroundDrawableKt {
    public static final Drawable createRoundBorderBackground(float cornerRadius, int color, float strokeWidth, int strokeColor) {
        // The arguments are reordered to match the constructor, which takes the colors first and
        // the radius last.
        return new RoundBorderBackgroundDrawable(color, strokeColor, strokeWidth, cornerRadius);
    }
}

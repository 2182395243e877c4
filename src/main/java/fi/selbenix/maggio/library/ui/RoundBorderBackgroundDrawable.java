package fi.selbenix.maggio.library.ui;

import android.graphics.drawable.GradientDrawable;

public final class RoundBorderBackgroundDrawable extends GradientDrawable {

    public final static int        $stable = 0;

    public RoundBorderBackgroundDrawable(int i, int i2, float f, float f2) {
        setColor(i);
        setCornerRadius(f2);
        setStroke((int) f, i2);
    }
}

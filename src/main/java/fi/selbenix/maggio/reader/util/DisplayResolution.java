/*
 * Works out the usable page area for portrait and landscape from the display's size range,
 * subtracting a fixed 60 dp bar from the long side of each orientation.
 */
package fi.selbenix.maggio.reader.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;

@SuppressLint("ObsoleteSdkInt")
public class DisplayResolution {
    public final int portraitScreenWidth;
    public final int landscapeScreenWidth;
    public final int portraitScreenHeight;
    public final int landscapeScreenHeight;

    public DisplayResolution(Display display, Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int actionBarHeightDp = 60;
        // At density 2.0 the bar is 120 px; the int cast truncates any fraction.
        int actionBarHeightPx = (int) (actionBarHeightDp * metrics.density);
        Point portraitSize = new Point();
        Point landscapeSize = new Point();
        // The first point receives the smallest width and height across orientations and the
        // second the largest. Portrait takes the smallest width and largest height; landscape
        // takes the largest width and smallest height. With a largest height of 1920 and a 120 px
        // bar, portrait height is 1800.
        display.getCurrentSizeRange(portraitSize, landscapeSize);
        portraitScreenWidth = portraitSize.x;
        portraitScreenHeight = landscapeSize.y - actionBarHeightPx;
        landscapeScreenWidth = landscapeSize.x - actionBarHeightPx;
        landscapeScreenHeight = portraitSize.y;
    }

    @NonNull
    @Override
    public String toString() {
        return "DisplayResolution{" +
                "portraitScreenWidth=" + portraitScreenWidth +
                ", portraitScreenHeight=" + portraitScreenHeight +
                ", landscapeScreenWidth=" + landscapeScreenWidth +
                ", landscapeScreenHeight=" + landscapeScreenHeight +
                '}';
    }
}

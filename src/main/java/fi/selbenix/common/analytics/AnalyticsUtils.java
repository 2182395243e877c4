/*
 * Turns screen state into analytics orientation values. A Display's pixel size gives an
 * Orientation, and an Orientation gives the matching string from AnalyticsConstants.
 */
package fi.selbenix.common.analytics;

import android.graphics.Point;
import android.view.Display;

import fi.selbenix.common.Orientation;

public class AnalyticsUtils {

    public static String getAnalyticsOrientation(Orientation orientation) {
        if (orientation == Orientation.PORTRAIT) {
            return AnalyticsConstants.ORIENTATION_PORTRAIT;
        } else if (orientation == Orientation.LANDSCAPE) {
            return AnalyticsConstants.ORIENTATION_LANDSCAPE;
        } else {
            // Any other value, including INVALID or a null argument, falls back to the unknown
            // string.
            return AnalyticsConstants.ORIENTATION_UNKNOWN;
        }
    }

    public static Orientation getOrientationFromResolution(Display display) {
        Point size = new Point();

        // With a null display the point stays at 0,0, which the equal-sides branch below turns
        // into INVALID.
        if (display != null) {
            display.getSize(size);
        }

        if (size.x > size.y) {
            return Orientation.LANDSCAPE;
        } else if (size.x < size.y) {
            return Orientation.PORTRAIT;
        } else {
            // Equal sides, e.g. 1080 by 1080, have no orientation and yield INVALID.
            return Orientation.INVALID;
        }
    }
}

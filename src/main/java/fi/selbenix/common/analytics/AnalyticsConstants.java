/*
 * Holds the string values written for screen orientation and gesture attributes. AnalyticsUtils
 * turns Orientation values into the three orientation strings.
 */
package fi.selbenix.common.analytics;

public final class AnalyticsConstants {

    private AnalyticsConstants() { }

    /**
     * Made once through the private constructor; every member is static, so this instance carries
     * no state.
     */
    public static final AnalyticsConstants INSTANCE = new AnalyticsConstants();

    public static final String ORIENTATION_LANDSCAPE = "landscape";
    public static final String ORIENTATION_PORTRAIT = "portrait";
    public static final String ORIENTATION_UNKNOWN = "unknown";

    public static final String GESTURE_PAN = "pan";
    public static final String GESTURE_TAP = "tap";
    public static final String GESTURE_PINCH = "pinch";
    public static final String GESTURE_LEFTSWIPE = "leftswipe";
    public static final String GESTURE_RIGHTSWIPE = "rightswipe";
    public static final String GESTURE_NONE = "none";

}

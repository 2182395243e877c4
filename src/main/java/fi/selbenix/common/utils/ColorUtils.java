/*
 * Converts packed 32-bit ARGB color ints to and from other forms: a red/blue channel swap, doubles
 * in 0..1, six-digit hex strings and a weighted brightness.
 */
package fi.selbenix.common.utils;

import android.graphics.Color;

import fi.selbenix.common.Log;

public class ColorUtils
{

    /**
     * The three weights sum to 1, so perceivedBrightness returns a value from 0 for black to 1 for
     * white.
     */
    private static final double RED_BRIGHTNESS = 0.2126;

    private static final double GREEN_BRIGHTNESS = 0.7152;

    private static final double BLUE_BRIGHTNESS = 0.0722;

    /**
     * Swaps the red and blue bytes and keeps alpha and green; for example 0x11223344 becomes
     * 0x11443322.
     */
    public static int argb2abgr(final int argb)
    {

        int abgr = argb;
        abgr &= 0xff00ff00;
        abgr |= (argb & 0x00ff0000) >> 16;
        abgr |= (argb & 0x000000ff) << 16;
        return abgr;
    }

    /**
     * Each component is scaled from 0..1 to 0..255 and truncated, so 0.5 gives 127.
     */
    public static int colorFromRGBA(double r, double g, double b, double a)
    {
        return ((int) (r * 0xff) << 16) |
                ((int) (g * 0xff) << 8) |
                ((int) (b * 0xff)) |
                ((int) (a * 0xff) << 24);
    }

    /**
     * Expects exactly six hex digits with no leading '#'; any other length or bad digit gives
     * transparent, and a valid string always gets full alpha.
     */
    public static int colorFromRGBHexString(String hex)
    {
        if (hex.length() != 6)
        {
            Log.warn("Hex string is not 6 characters.");
            return Color.TRANSPARENT;
        }
        try
        {
            int rgb = Integer.parseInt(hex, 16);
            return 0xff000000 | rgb; // Set alpha to 255
        }
        catch (NumberFormatException e)
        {
            Log.warn(e);
            return Color.TRANSPARENT;
        }
    }

    public static int colorFromWhite(double white, double alpha)
    {
        white = white * 0xff;
        // 65793 is 0x010101, so the gray byte is copied into red, green and blue; white 1.0 gives
        // 0xffffff before alpha is added.
        return ((((int) white) * 65793)) | ((int) (alpha * 0xff) << 24);
    }

    public static double perceivedBrightness(final int colorInt)
    {
        return (colorInt & 0xff) / (double) 0xff * BLUE_BRIGHTNESS
                + (((colorInt >> 8) & 0xff) / (double) 0xff * GREEN_BRIGHTNESS
                + ((colorInt >> 16) & 0xff) / (double) 0xff * RED_BRIGHTNESS);
    }
}

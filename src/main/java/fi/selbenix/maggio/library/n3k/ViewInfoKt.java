/*
 * Picks the color mode for a context.
 */
package fi.selbenix.maggio.library.n3k;

import android.content.Context;

import fi.selbenix.common.utils.DarkModeKt;

public final class ViewInfoKt {
  /**
   * A null context, or one without dark mode enabled, gives LIGHT. Only an enabled dark mode gives
   * DARK.
   */
  public static final ColorMode colorMode(Context context) {
    ColorMode colorMode;
    colorMode = (context == null || !DarkModeKt.isDarkModeEnabled(context)) ? ColorMode.LIGHT : ColorMode.DARK;
    return colorMode != null ? colorMode : ColorMode.LIGHT;
  }
}

/*
 * Holds a private minimum scroll-indicator width of 30.0.
 */
package fi.selbenix.maggio.library.ui.view;

public final class ToolbarScrollIndicatorKt {
  private static final float MIN_SCROLL_INDICATOR_WIDTH = 30.0f;
}

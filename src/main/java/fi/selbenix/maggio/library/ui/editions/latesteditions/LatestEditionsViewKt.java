/*
 * Holds private layout constants: three width thresholds in dp, a narrow aspect-ratio limit of
 * 1.4, and 23 dp kept for a title.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions;

public final class LatestEditionsViewKt {
  private static final int WIDTH_DP_HIGH = 1100;
  private static final int WIDTH_DP_MEDIUM = 800;
  private static final int WIDTH_DP_LOW = 450;
  private static final float NARROW_ASPECT_RATIO_LIMIT = 1.4f;
  private static final int SPACE_FOR_TITLE_DP = 23;
}

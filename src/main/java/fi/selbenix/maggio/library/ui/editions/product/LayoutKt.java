/*
 * Gives package-visible bounds for a column count: at least 2, at most 5.
 */
package fi.selbenix.maggio.library.ui.editions.product;

public final class LayoutKt {
  static final int MIN_NUM_COLUMNS = 2;
  static final int MAX_NUM_COLUMNS = 5;
}

/*
 * Defines a private sentinel of -1 that marks an unknown target height.
 */
package fi.selbenix.maggio.library.ui.editions.product;

public final class EditionsProductFragmentAdaptersKt {
  private static final int UNKNOWN_TARGET_HEIGHT = -1;
}

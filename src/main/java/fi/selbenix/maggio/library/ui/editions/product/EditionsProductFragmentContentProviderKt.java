/*
 * Sets a package-visible default of two expanded sections.
 */
package fi.selbenix.maggio.library.ui.editions.product;

public final class EditionsProductFragmentContentProviderKt {
  static final int DEFAULT_EXPANDED_SECTION_COUNT = 2;
}

/*
 * Holds three private string keys: springboard tabs, config and position.
 */
package fi.selbenix.maggio.library.ui.editions.springboard;

public final class EditionsSpringboardFragmentKt {
  private static final String KEY_SPRINGBOARD_TABS = "springboard_tabs";
  private static final String KEY_SPRINGBOARD_CONFIG = "config";
  private static final String KEY_POSITION = "position";
}

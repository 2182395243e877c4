/*
 * Single no-argument callback for a tap-to-scroll-to-top request.
 */
package fi.selbenix.maggio.library.ui.view;

public interface TapToScrollToTopListener {
  void onTapToScrollToTop();
}

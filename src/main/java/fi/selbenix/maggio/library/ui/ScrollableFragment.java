/*
 * Declares resetScroll for any component whose scroll position callers can reset.
 */
package fi.selbenix.maggio.library.ui;

public interface ScrollableFragment {

    void resetScroll();
}

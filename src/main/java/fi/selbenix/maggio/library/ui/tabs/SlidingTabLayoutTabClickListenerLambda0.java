/*
 * Adapts a tab click to a ViewIndexRunnable. It captures the listener and the clicked view, and
 * each run forwards both, plus the visited view and position, to onClick$lambda$0.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

public final class SlidingTabLayoutTabClickListenerLambda0 implements SlidingTabLayout.ViewIndexRunnable {
  /**
   * Set once in the constructor; every run reuses the same pair.
   */
  public final SlidingTabLayout.TabClickListener tabClickListener;
  public final View clickedView;

  public SlidingTabLayoutTabClickListenerLambda0(SlidingTabLayout.TabClickListener tabClickListener, View clickedView) {
    this.tabClickListener = tabClickListener;
    this.clickedView = clickedView;
  }

  @Override
  public final void run(View view, int position) {
    SlidingTabLayout.TabClickListener.onClick$lambda$0(this.tabClickListener, this.clickedView, view, position);
  }
}

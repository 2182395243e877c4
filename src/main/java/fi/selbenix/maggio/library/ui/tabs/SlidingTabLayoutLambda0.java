/*
 * A ViewGroupRunnable that clears a view group by removing all its children.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.view.ViewGroup;

public final class SlidingTabLayoutLambda0 implements SlidingTabLayout.ViewGroupRunnable {
  @Override
  public final void run(ViewGroup viewGroup) {
    viewGroup.removeAllViews();
  }
}

/*
 * Pager that lets a SpreadView child decide whether a horizontal drag scrolls the child instead of
 * paging.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SpreadPager extends ViewPager {

    public SpreadPager(Context context) {
        super(context);
    }

    public SpreadPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The sign of dx is flipped before asking the child. checkV and the touch coordinates are
        // ignored for it.
        if (v instanceof SpreadView) {
            return v.canScrollHorizontally(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}

/*
 * Declares a callback interface whose one method receives the MotionEvent of a double tap.
 */
package fi.selbenix.common.ui;

import android.view.MotionEvent;

public interface DoubleTapListener {
        void onDoubleTap(MotionEvent event);
    }

/*
 * Holds a view with a recorded original position and scale, so callers can read back where and at
 * what scale it started. Each value stays zero until its setter runs.
 */
package fi.selbenix.maggio.reader.view;

import android.view.View;

public class AuxiliaryView {

    private float mOriginalScale;
    private int mOriginalX;
    private int mOriginalY;
    private View mView;

    public AuxiliaryView(View view) {
        mView = view;
    }

    public float getOriginalScale() {
        return mOriginalScale;
    }

    public int getOriginalX() {
        return mOriginalX;
    }

    public int getOriginalY() {
        return mOriginalY;
    }

    public View getView() {
        return mView;
    }

    /**
     * Both coordinates are replaced together. Nothing here moves the view itself.
     */
    public void setOriginalPosition(int originalX, int originalY) {
        mOriginalX = originalX;
        mOriginalY = originalY;
    }

    public void setOriginalScale(float originalScale) {
        mOriginalScale = originalScale;
    }
}

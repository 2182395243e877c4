/*
 * Represents a link target area stored as fractions of an image rectangle, with a hit test that
 * maps those fractions into on-screen bounds.
 */
package fi.selbenix.ads;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.Nullable;

class NativeLinkRectLayer implements NativeLinkLayer
{
    private final String mUrl;
    private final DoubleRect mRect;

    public NativeLinkRectLayer(String url, DoubleRect rect)
    {
        mUrl = url;
        mRect = rect;
    }

    public String getURL()
    {
        return mUrl;
    }

    public boolean pointIntersects(Point point, @Nullable Rect boundsRect)
    {
        if (boundsRect == null)
        {
            return true;
        }

        int left = (int) (boundsRect.left + boundsRect.width() * mRect.getX());
        int top = (int) (boundsRect.top + boundsRect.height() * mRect.getY());
        int right = (int) (left + boundsRect.width() * mRect.getWidth());
        int bottom = (int) (top + boundsRect.height() * mRect.getHeight());

        Rect adjustedRect = new Rect(left, top, right, bottom);
        return adjustedRect.contains(point.x, point.y);
    }
}

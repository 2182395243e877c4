/*
 * Image view that draws its normal image, then overlays tile bitmaps whose rectangles are given in
 * full-size source pixels. Callers set the full size, add tiles and update the visible rectangle.
 * onDraw scales each tile into view coordinates and draws only the tiles that overlap that
 * rectangle. Tiles can be switched off without clearing them.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Log;

import java.util.ArrayList;

public class TilingImageView extends AppCompatImageView {

    /**
     * Reused for every tile while drawing, so no Rect is allocated per tile. Each result is drawn
     * before the next tile overwrites it.
     */
    private final Rect mReusableRect = new Rect();

    private int mFullSizeHeight;
    private int mFullSizeWidth;

    @SuppressWarnings("FieldCanBeLocal")
    private Paint mPaint;

    private ArrayList<Tile> mTiles;
    private boolean mTilesEnabled = true;
    private Rect mViewRect = new Rect();
    /**
     * Holds view coordinates. It starts empty, and an empty rectangle intersects nothing, so no
     * tiles are drawn until setVisibleRect is called.
     */
    private final Rect mVisibleRect = new Rect();

    public static class Tile {
        private Bitmap bitmap;
        private Rect rect;
    }

    public TilingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TilingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TilingImageView(Context context) {
        this(context, null);
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the system's forced dark mode from recoloring the image on Android 10 and
            // later.
            setForceDarkAllowed(false);
        }
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
    }

    private Rect sourceToViewRect(Rect sourceRect, Rect reusedRect) {
        // Needs setFullSize with nonzero sizes first. For example, a 2000 by 1000 full size in a
        // 500 by 250 view gives a scale of 0.25, so tile (1000, 0, 2000, 500) maps to (250, 0,
        // 500, 125). The casts truncate toward zero.
        float scaleW = (float)getWidth() / mFullSizeWidth;
        float scaleH = (float)getHeight() / mFullSizeHeight;
        int left = sourceRect.left;
        int top = sourceRect.top;
        int right = sourceRect.right;
        int bottom = sourceRect.bottom;
        reusedRect.left = (int)(scaleW * left);
        reusedRect.top = (int)(scaleH * top);
        reusedRect.bottom = (int)(scaleH * bottom);
        reusedRect.right = (int)(scaleW * right);
        return reusedRect;
    }

    public void addTile(Rect rect, Bitmap bitmap) {
        Log.debug("adding tile, rect: " + rect);

        // Adding a tile turns tiles back on but does not invalidate, so the tile shows on the next
        // redraw.
        mTilesEnabled = true;

        if (mTiles == null) {
            mTiles = new ArrayList<>();
        }
        Tile tile = new Tile();
        tile.bitmap = bitmap;
        tile.rect = rect;
        mTiles.add(tile);
    }

    public void clearTiles(boolean invalidate) {
        if (mTiles != null && !mTiles.isEmpty()) {
            mTiles.clear();
            // A redraw is requested only when tiles were actually removed.
            if (invalidate) {
                invalidate();
            }
        }
    }

    public boolean isTilesEnabled() {
        return mTilesEnabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTilesEnabled && mTiles != null && !mTiles.isEmpty()) {
            int count = 0;
            for (Tile tile : mTiles) {
                Rect rect = sourceToViewRect(tile.rect, mReusableRect);
                if (rect.intersects(mVisibleRect.left, mVisibleRect.top, mVisibleRect.right,
                        mVisibleRect.bottom)) {
                    // A null source rectangle draws the whole bitmap, scaled into the view
                    // rectangle with filtering.
                    canvas.drawBitmap(tile.bitmap, null, rect, mPaint);
                    count++;
                }
            }

            if (Log.isVerbose()) {
                Log.verbose("visible tile count: " + count);
            }
        }
    }

    public void setFullSize(int fullWidth, int fullHeight) {
        mFullSizeWidth = fullWidth;
        mFullSizeHeight = fullHeight;
    }

    public void setTilesEnabled(boolean tilesEnabled) {
        if (tilesEnabled != mTilesEnabled) {
            mTilesEnabled = tilesEnabled;
            invalidate();
        }
    }

    public void setVisibleRect(int left, int top, int right, int bottom) {
        mVisibleRect.left = left;
        mVisibleRect.top = top;
        mVisibleRect.right = right;
        mVisibleRect.bottom = bottom;
        invalidate();
    }
}

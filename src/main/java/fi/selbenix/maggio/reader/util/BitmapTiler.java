/*
 * Splits a bitmap's area into a grid of tiles, row by row from the top left, clipping the last
 * column and row to the bitmap edges. nextTile advances a cursor kept in the fields and fills one
 * shared Rect, while allTiles drains that cursor and copies each tile. A tiler walks its grid once
 * and returns null from then on.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Rect;

import fi.selbenix.common.Log;

import java.util.ArrayList;

public class BitmapTiler {
    /**
     * The same object is returned by every nextTile call and overwritten by the next one.
     */
    private Rect mRect = new Rect();
    private int mLeft, mRight, mTop, mBottom;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private int mTileWidth;
    private int mTileHeight;

    public BitmapTiler(int bitmapWidth, int bitmapHeight, int tileWidth, int tileHeight) {
        mBitmapWidth = bitmapWidth;
        mBitmapHeight = bitmapHeight;
        mTileWidth = tileWidth;
        mTileHeight = tileHeight;
        mTop = 0;
        // The first row's bottom is clipped for bitmaps shorter than a tile; mRight starts at 0,
        // so the first tile begins at the left edge.
        mBottom = Math.min(mTileHeight, mBitmapHeight);
        if (mTileWidth <= 0 || mTileHeight <= 0) {
            throw new IllegalArgumentException("cannot create tiles with tile size: " + mTileWidth + "x" + mTileHeight);
        }
        if (mBitmapWidth <= 0 || mBitmapHeight <= 0) {
            throw new IllegalArgumentException("cannot create tiles with bitmap size: " + mBitmapWidth + "x" + mBitmapHeight);
        }
    }

    public ArrayList<Rect> allTiles() {
        ArrayList<Rect> allTiles = new ArrayList<>();
        Rect tile;
        while ((tile = nextTile()) != null) {
            Log.debug("adding new tile, now: " + allTiles.size() + " size: " + mBitmapWidth + "x" + mBitmapHeight + ", rect: " + tile + ", tile size: " + mTileWidth + "x" + mTileHeight);
            // A copy is needed because nextTile reuses and overwrites mRect.
            allTiles.add(new Rect(tile));
        }

        return allTiles;
    }

    public Rect nextTile() {
        // The walk ends once the cursor reaches the bottom right corner.
        if (mRight == mBitmapWidth && mBottom == mBitmapHeight) {
            return null;
        }
        // Example with bitmap 250x150 and tiles 100x100: row one yields x 0-100, 100-200 and
        // 200-250; then top becomes 100 and bottom min(200, 150) = 150 for three more tiles, six
        // in all.
        if (mRight == mBitmapWidth) {
            mTop += mTileHeight;
            mRight = 0;
            mBottom = Math.min(mBottom + mTileHeight, mBitmapHeight);
        }
        mLeft = mRight;
        mRight = Math.min(mRight + mTileWidth, mBitmapWidth);
        mRect.top = mTop;
        mRect.bottom = mBottom;
        mRect.left = mLeft;
        mRect.right = mRight;
        return mRect;
    }
}

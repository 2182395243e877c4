/*
 * Groups an array of bitmaps with a width, height and divider, and sums the bitmaps' byte counts
 * as its size.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

public class TiledBitmap
{
	public final Bitmap[] bitmaps;
	public final int width;
	public final int height;
	public final int divider;

	public TiledBitmap(Bitmap[] _bitmaps, int _width, int _height, int _divider)
	{
		bitmaps = _bitmaps;
		width = _width;
		height = _height;
		divider = _divider;
	}

	public int sizeOf()
	{
		int byteCount = 0;
		for (Bitmap bitmap : bitmaps)
		{
			byteCount += bitmap.getByteCount();
		}
		// An empty array or all-empty bitmaps gives 1 instead of 0, so the reported size is never
		// zero.
		return byteCount != 0 ? byteCount : 1;
	}
}

/*
 * Stamps a text label in red at 100 px onto a bitmap for debugging, logging any failure instead of
 * throwing.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import fi.selbenix.common.Log;

public class DebugUtils {
    private DebugUtils() {
    }

    public static void writeBitmap(Bitmap bitmap, String string) {
        try {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            paint.setTextSize(100);
            // The text's baseline starts at the bitmap centre, so the label runs right and up from
            // the middle rather than being centred. An immutable bitmap makes the Canvas
            // constructor throw, which the catch below absorbs.
            canvas.drawText(string, bitmap.getWidth() / 2, bitmap.getHeight() / 2, paint);
        } catch (Exception e) {
            // just writing to bitmap for debugging or test, let's ensure we never throw
            Log.error("write bitmap failed: " + e);
        }
    }
}

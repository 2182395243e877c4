/*
 * Draws an image button as a translucent dark box holding four light squares in a two-by-two grid,
 * sized from the view's smaller side. onDraw does not call super, so this drawing replaces the
 * inherited one.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class GridImageButton extends AppCompatImageButton {

    /**
     * The paints are kept as fields and only recolored in onDraw, so drawing allocates no Paint
     * objects.
     */
    private final Paint mBackgroundColor = new Paint();
    private final Paint mSquareColor = new Paint();

    public GridImageButton(Context context) {
        this(context, null);
    }

    public GridImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        mBackgroundColor.setColor(0x66000000);
        canvas.drawRect(0, 0, width, height, mBackgroundColor);

        final int centerX = width / 2;
        // In a 100 by 100 view the size is 17 and the offset is 4. The top-left square then spans
        // 29 to 46 on each axis, and the squares sit 8 pixels apart around the point (50, 50).
        final int squareHalfWidth = (int)((float)Math.min(width, height) * 0.17f);
        final int squareCenterToMidDistance = (int)((float)Math.min(width, height) * 0.04f);
        mSquareColor.setColor(0xAAEEEEEE);
        // The vertical bounds, like the horizontal ones, are computed from centerX, so the grid is
        // centered on the point (centerX, centerX).
        canvas.drawRect(centerX - squareCenterToMidDistance - squareHalfWidth,
                centerX - squareCenterToMidDistance - squareHalfWidth,
                centerX - squareCenterToMidDistance,
                centerX - squareCenterToMidDistance, mSquareColor);
        canvas.drawRect(centerX + squareCenterToMidDistance,
                centerX - squareCenterToMidDistance - squareHalfWidth,
                centerX + squareCenterToMidDistance + squareHalfWidth,
                centerX - squareCenterToMidDistance, mSquareColor);
        canvas.drawRect(centerX - squareCenterToMidDistance - squareHalfWidth,
                centerX + squareCenterToMidDistance,
                centerX - squareCenterToMidDistance,
                centerX + squareCenterToMidDistance + squareHalfWidth, mSquareColor);
        canvas.drawRect(centerX + squareCenterToMidDistance,
                centerX + squareCenterToMidDistance,
                centerX + squareCenterToMidDistance + squareHalfWidth,
                centerX + squareCenterToMidDistance + squareHalfWidth, mSquareColor);
    }
}

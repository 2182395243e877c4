/*
 * Shows an image ad layer whose bitmap is decoded from a file on a supplied executor, bounded by
 * the screen size for its required orientation, and scaled to fit or to fill. Decoding starts in
 * the constructor when preload is set, or later through loadImage. unloadImage drops the bitmap so
 * that a later load decodes it again. dispose stops pending results from being shown.
 * onSizeChanged hides the layer through alpha when the view's shape does not match its required
 * orientation, and getImageRect locates the known image size inside the view when it is fitted and
 * centred.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.utils.BitmapUtils;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

@SuppressLint("ViewConstructor")
class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {
    @Orientation
    private final int mRequiredOrientation;

    private final String mImagePath;
    private final Executor mExecutor;

    private final IntSize mMaxImageSize;
    /**
     * This is the size given by the caller, not the size of the decoded bitmap, and getImageRect
     * computes with it.
     */
    private final IntSize mImageSize;

    /**
     * Checked in both the background phase and the UI phase of a decode.
     */
    private boolean mDisposed;
    /**
     * Set when a decode starts, not when it completes, so repeated loadImage calls do not queue
     * duplicate decodes.
     */
    private boolean mImageLoaded;

    public void loadImage() {
        if (mImageLoaded) {
            return;
        }

        loadImage(mImagePath, mExecutor);
    }

    /**
     * The background step returns null if the layer has been disposed or the file is missing. The
     * UI step sets the bitmap only when one was decoded and the layer is still not disposed.
     */
    private void loadImage(String imagePath, Executor executor) {
        mImageLoaded = true;

        LegacyAsyncTask.asyncTask(
                () -> {
                    if (mDisposed) {
                        return null;
                    }

                    File imageFile = new File(imagePath);

                    if (imageFile.exists()) {
                        // The orientation-derived maximum size is passed to the decoder as its
                        // width and height bounds.
                        return BitmapUtils.decodeSampledBitmapFromFile(imageFile, mMaxImageSize.width, mMaxImageSize.height);
                    }

                    return null;
                },
                bitmap -> {
                    if (mDisposed) {
                        return null;
                    }

                    if (bitmap != null) {
                        setImageBitmap((Bitmap) bitmap);
                    }

                    return null;
                }, executor
        );
    }

    public NativeImageLayer(Context context, String imagePath, @NativeContentLayer.ScaleType int scaleType, @Orientation int requiredOrientation, Executor executor, IntSize imageSize, boolean preload) {
        super(context, null);

        mRequiredOrientation = requiredOrientation;
        mImagePath = imagePath;
        mExecutor = executor;
        mImageSize = imageSize;
        IntSize displayResolution = Helpers.getDisplayResolution(context);
        // For example, a 1080x2400 display gives a short side of 1080 and a long side of 2400. The
        // maximum is then 2400x1080 for LANDSCAPE, 1080x2400 for PORTRAIT, and 1080x1080 for BOTH
        // or any other value.
        int screenShortSide = Math.min(displayResolution.width, displayResolution.height);
        int screenLongSide = Math.max(displayResolution.width, displayResolution.height);

        switch (requiredOrientation)
        {
            case LANDSCAPE:
                mMaxImageSize = new IntSize(screenLongSide, screenShortSide);
                break;
            case PORTRAIT:
                mMaxImageSize = new IntSize(screenShortSide, screenLongSide);
                break;
            default:
                mMaxImageSize = new IntSize(screenShortSide, screenShortSide);
                break;
        }

        setAdjustViewBounds(true);

        // Any value other than ASPECT_FILL, including ASPECT_FIT, falls back to FIT_CENTER.
        if (scaleType == NativeContentLayer.ASPECT_FILL) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        if (preload) {
            loadImage(imagePath, executor);
        }
    }

    @Override
    public void dispose() {
        // A decode still in flight completes, but its bitmap is discarded by the mDisposed checks.
        setImageDrawable(null);
        mDisposed = true;
    }

    /**
     * Returns null when no image size is known. Otherwise the image is fitted inside the view and
     * centred along the spare axis. For example, a 1000x1000 view with a 2000x1000 image gives a
     * ratio of 2, which is greater than 1. The scaled height is then 500 and the top is 250, so
     * the result is Rect(0,250,1000,750).
     */
    public Rect getImageRect() {
        IntSize imageSize = getImageSize();

        if (imageSize == null) {
            return null;
        }

        int width = getWidth();
        int height = getHeight();

        float widthRatio = (float)imageSize.width / (float)imageSize.height;

        int left = 0;
        int right;
        int top = 0;
        int bottom;

        if (widthRatio > (float)width / (float)height) {
            right = width;

            int scaledHeight = (int)((float)width / widthRatio);
            top = (height - scaledHeight) / 2;
            bottom = top + scaledHeight;
        } else {
            bottom = height;

            int scaledWidth = (int)((float)height * widthRatio);
            left = (width - scaledWidth) / 2;
            right = left + scaledWidth;
        }

        return new Rect(left, top, right, bottom);
    }

    public IntSize getImageSize() {
        return mImageSize;
    }

    public boolean isVisible() {
        // onSizeChanged sets alpha only to 0 or 1, so a small threshold separates the two states.
        return getAlpha() > 0.001f;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Layers that accept both orientations never have their alpha changed.
        if (mRequiredOrientation == NativeContentLayer.BOTH) {
            return;
        }

        // A square view, where w equals h, counts as portrait.
        int orientation = w > h ? NativeContentLayer.LANDSCAPE : NativeContentLayer.PORTRAIT;

        if (orientation == mRequiredOrientation) {
            this.setAlpha(1.0f);
        } else {
            this.setAlpha(0.0f);
        }
    }

    /**
     * Resetting the flag lets the next loadImage call decode the file again.
     */
    public void unloadImage() {
        if (!mImageLoaded) {
            return;
        }

        setImageDrawable(null);
        mImageLoaded = false;
    }
}

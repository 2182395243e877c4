/*
 * Supplies the image and drawn size for an ad page. The image is the ad manager's placeholder for
 * the page's ad ID, loaded from the issue's ads container path. The size is the rectangle the ad
 * manager fits that image into within the page's original size.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

public class AdPageBitmapProvider implements BitmapProvider {
    private final @NonNull PageOrientation mPageOrientation;

    public AdPageBitmapProvider(@NonNull PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        // With no ad ID there is no placeholder to load, so callers get null.
        if (mPageOrientation.getPage().getAdID() != null) {
            return AdManager.getPlaceholderImage(mPageOrientation.getPage().getAdID(), mPageOrientation.getPage().getIssue().getAdsContainerPath(), false);
        }
        return null;
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size originalSize) {
        Rect destinationRect = AdManager.getRectForDrawingPlaceholderImage(bitmap, new Rect(0, 0, (int) originalSize.width, (int) originalSize.height));
        return new Size(destinationRect.width(), destinationRect.height());
    }
}

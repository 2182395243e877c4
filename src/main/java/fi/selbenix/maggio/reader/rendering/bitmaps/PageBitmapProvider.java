/*
 * Decodes a page's image file from disk at reduced resolution and reports the page's original size
 * as its drawn size. The file path joins the issue's base directory and the page file reference's
 * relative path.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;


import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PageBitmapProvider implements BitmapProvider {
    private final @NonNull PageOrientation mPageOrientation;

    public PageBitmapProvider(@NonNull PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        String bitmapLocation = mPageOrientation.getPage().getIssue().getIssueBasePath().getAbsolutePath() + File.separator + mPageOrientation.getPageFileReference().getFilePath();
        Log.info("Getting bitmap for '" + bitmapLocation + "'.");
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        Bitmap bitmap;
        try {
            fis = new FileInputStream(bitmapLocation);
            bis = new BufferedInputStream(fis);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 halves each dimension, so a 2000x3000 page decodes as 1000x1500.
            // RGB_565 uses 2 bytes per pixel rather than 4, so that bitmap takes about 3,000,000
            // bytes.
            options.inSampleSize = 2;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // decodeStream returns null when the data cannot be decoded, so callers must expect
            // null here as well as for a missing file.
            bitmap = BitmapFactory.decodeStream(bis, null, options);
        } catch (FileNotFoundException ex) {
            Log.error(ex);
            return null;
        } finally {
            // Both streams are closed on every path, including the early return for a missing
            // file. A close failure is only logged and the decoded bitmap is still returned.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Log.error(ex);
            }
        }
        return bitmap;
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size originalSize) {
        // Returns the original size unchanged, not the halved size of the decoded bitmap.
        return originalSize;
    }
}

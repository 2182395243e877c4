/*
 * Finds a fallback image in one ad's folder, decodes it, and works out where to draw it.
 * getPlaceholderImage asks getPlaceholderImageFile for a matching file, then opens and decodes it.
 * It returns null when the folder or file is missing or the file cannot be opened.
 * getRectForDrawingPlaceholderImage stands apart: given any bitmap and a target rectangle, it
 * returns a centred rectangle that covers the target and may extend past its edges.
 */
package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

class PlaceholderImages {
    @Nullable
    public static Bitmap getPlaceholderImage(@NonNull String identifier, @NonNull File adsFolder, boolean isPortrait) {
        File placeholderImage = getPlaceholderImageFile(identifier, adsFolder, isPortrait);
        if (placeholderImage == null) {
            Log.warn("No placeholder image file found.");
            return null;
        } else {
            Log.info("Getting bitmap for '" + placeholderImage.getAbsolutePath() + "'.");
        }

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(placeholderImage.getAbsolutePath());
        } catch (FileNotFoundException e) {
            Log.error(e);
            return null;
        }

        InputStream bis = null;
        try {
            bis = new BufferedInputStream(fileInputStream);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel and has no alpha channel, so it uses half the
            // memory of ARGB_8888 but drops transparency.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // decodeStream returns null when the bytes are not a decodable image, so callers get
            // null both for missing files and for bad data.
            return BitmapFactory.decodeStream(bis, null, options);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                fileInputStream.close();
            } catch (IOException e) {
                Log.error(e);
            }
        }
    }

    @Nullable
    private static File getPlaceholderImageFile(@NonNull String identifier, @NonNull File adsFolder, boolean isPortrait) {
        // The match ignores case: a file named "Default-Portrait.JPG" lowercases to
        // "default-portrait.jpg" and matches. Its real name is kept at the assignment below, so
        // the returned File points at the actual entry.
        String placeholderImageFileName = isPortrait ? "default-portrait" : "default-landscape";
        String[] imageExtensions = new String[] {".png", ".jpg", ".jpeg"};
        final File adDirectory = new File(adsFolder, identifier);
        if (!adDirectory.exists()) {
            Log.warn("Ad directory does not exist: " + adDirectory.getAbsolutePath());
            return null;
        }

        String imageFileName = null;
        final File[] files = adDirectory.listFiles();
        // The first matching file in listing order wins. The inner break stops the extension loop
        // and the check below stops the outer loop.
        for (File file : files) {
            String fileName = file.getName().toLowerCase(Locale.US);
            for (String extension : imageExtensions) {
                String target = placeholderImageFileName + extension;
                if (fileName.equals(target)) {
                    imageFileName = file.getName();
                    break;
                }
            }

            if (imageFileName != null) {
                break;
            }
        }

        // A missing match returns null without a log line here; getPlaceholderImage logs the
        // warning.
        if (imageFileName == null) {
            // image file not found
            return null;
        }

        return new File(adDirectory, imageFileName);
    }

    @NonNull
    public static Rect getRectForDrawingPlaceholderImage(@NonNull Bitmap bitmap, @NonNull Rect rect) {
        // Scale and position image so that it completely fills the rectangle.
        double scale;
        int left;
        int top;
        double scaledWidth;
        double scaledHeight;

        // Example: a 100x50 bitmap and a 200x200 rect give widthScale 2 and heightScale 4, so
        // scale is 4. That yields a 400x200 image whose left edge is rect.left - 100, overhanging
        // 100 pixels on each side.
        double widthScale = rect.width() / (double) bitmap.getWidth();
        double heightScale = rect.height() / (double) bitmap.getHeight();

        // At least one dimension must completely fill rectangle and other may be over-filled.
        scale = Math.max(widthScale, heightScale);
        // When the two scales are equal, the else branch runs, and both branches then give the
        // rectangle's own size.
        if (widthScale > heightScale) {
            scaledWidth = rect.width();
            scaledHeight = (bitmap.getHeight() * scale);
        } else {
            scaledWidth = (bitmap.getWidth() * scale);
            scaledHeight = rect.height();
        }
        // The int casts truncate, and right and bottom are built from the truncated left and top
        // plus the scaled size, so width and height are kept apart from rounding.
        left = (int) (rect.left + (rect.width() - scaledWidth) / 2);
        top = (int) (rect.top + (rect.height() - scaledHeight) / 2);

        return new Rect(left, top, (int) (left + scaledWidth), (int) (top + scaledHeight));
    }
}

/*
 * Renders and saves the thumbnails of one page orientation as a queued Operation. The constructor
 * chooses the image source once. MDF pages are drawn straight from their document files through
 * ImageRenderQueue. Other pages are decoded through a BitmapProvider, using the ad variant only
 * for an ad page whose ad is loaded. doOperation hands the issue base path to processThumbnails,
 * which writes each thumbnail there as a JPEG and then marks the orientation processed so later
 * runs skip it.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.bitmaps.AdPageBitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.BitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.PageBitmapProvider;
import fi.selbenix.maggio.reader.util.IOUtils;


import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;

public class PageOrientationProcessOperation extends Operation {
    private final PageOrientation mPageOrientation;
    private final BitmapProvider mBitmapProvider;

    public PageOrientationProcessOperation(PageOrientation pageOrientation) {
        // Ad pages are created as not required; every other page is required.
        super(!pageOrientation.getPage().isAdPage());

        mPageOrientation = pageOrientation;

        if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
            // MDF pages need no provider, because processThumbnails renders them from the files
            // directly.
            mBitmapProvider = null;
        } else if (pageOrientation.getPage().isAdPage() && pageOrientation.getPage().isAdLoaded()) {
            mBitmapProvider = new AdPageBitmapProvider(pageOrientation);
        } else {
            mBitmapProvider = new PageBitmapProvider(pageOrientation);
        }
    }

    private Operation.OperationResults processThumbnails(PageOrientation pageOrientation, File issueStorePath) {
        // The processed flag is set only after every thumbnail has been written. An early return
        // on failure leaves it false, so a later run redoes all thumbnails, including ones already
        // saved.
        if (!pageOrientation.areThumbnailsProcessed()) {
            for (Thumbnail thumbnail: pageOrientation.getThumbnails()) {
                Bitmap croppedBitmap;
                if (mPageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
                    Size size = thumbnail.getSize();
                    PageFileReference pageFileReference = mPageOrientation.getPageFileReference();
                    File basePath = mPageOrientation.getPage().getIssue().getIssueBasePath();

                    // Paths in the page file reference are relative to the issue base path. When
                    // the issue has no common bitmap store path, the base path is passed in its
                    // place. Thumbnail sizes are truncated to whole pixels, so 120.7 becomes 120.
                    croppedBitmap = ImageRenderQueue.drawBitmapScaled(
                            new File(basePath, pageFileReference.getMdfPath()).getAbsolutePath(),
                            new File(basePath, pageFileReference.getBitmapStorePath()).getAbsolutePath(),
                            new File(basePath, pageFileReference.getTextStorePath()).getAbsolutePath(),
                            mPageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null ?
                                    new File(basePath, mPageOrientation.getPage().getIssue().getCommonBitmapStorePath()).getAbsolutePath() :
                                    basePath.getAbsolutePath(),
                            (int)size.width, (int)size.height, true);
                } else {
                    // The provider's bitmap is requested again for each thumbnail. A null return
                    // ends the whole operation with an error.
                    Bitmap bitmap = mBitmapProvider.getBitmap();

                    if (bitmap == null) {
                        return new OperationResults(new Exception("decoding image returned null"));
                    }

                    Size size = mBitmapProvider.getScaledSize(bitmap, thumbnail.getSize());
                    croppedBitmap = ImageRenderQueue.drawBitmapScaled(bitmap, (int)size.width, (int)size.height, false);
                }

                File thumbnailFile = new File(issueStorePath, thumbnail.getFileReference().getFilePath());

                // Any old file is deleted first. AtomicFile then commits the new JPEG, at quality
                // 90, only in finishWrite.
                if (thumbnailFile.exists()) {
                    thumbnailFile.delete();
                }

                AtomicFile atomicFile = new AtomicFile(thumbnailFile);
                FileOutputStream outputStream = null;

                try {
                    outputStream = atomicFile.startWrite();
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    atomicFile.finishWrite(outputStream);
                } catch (IOException e) {
                    Log.error(e);
                    // On an IO failure, the unfinished write is abandoned and the error is
                    // returned, which skips the remaining thumbnails.
                    IOUtils.failSilently(atomicFile, outputStream);
                    return new OperationResults(new Exception(e));
                }
            }

            pageOrientation.setThumbnailsProcessed(true);
        }

        // Success carries an empty Object as its result. run looks only at error to choose the
        // callback.
        return new OperationResults(new Object());
    }

    @Override
    public OperationResults doOperation() {
        File issueStorePath = mPageOrientation.getPage().getIssue().getIssueBasePath();

        return processThumbnails(mPageOrientation, issueStorePath);
    }

    @Override
    public int getIntraPagePriority() {
        return 0;
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
    }

    @Override
    public Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    @Override
    public Page getPage() {
        return mPageOrientation.getPage();
    }

    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }

    @Override
    public String toString() {
        // Places the page file path inside the base description's braces, giving "...,
        // isCancelled=false, pageFile='<path>' }".
        StringBuffer buffer = new StringBuffer(super.toString());
        // Insert before the closing " }" of the base description
        buffer.insert(buffer.length() - 2, ", pageFile='" + mPageOrientation.getPageFileReference().getFilePath() + "'");
        return buffer.toString();
    }
}

/*
 * Schedules page image renderings and delivers the results to listeners. The public renderImage
 * first caps the requested size on a private background HandlerThread, using the page or thumbnail
 * file's decoded size, or the page's maximum zoomed size when there is no file. It then continues
 * on the main thread, where it answers from the memory cache, merges the request into an identical
 * pending job, or creates a job and hands an ImageRenderOperation to the RuleEngine. Operation
 * callbacks are reposted to the main thread, cache the result and notify the job's still-reachable
 * listeners. Listeners are held weakly, and cancelRenderings cancels any job left with no
 * listeners.
 */
package fi.selbenix.maggio.reader.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;


import fi.selbenix.common.Assertions;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.maggio.reader.util.ZoomFactor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ImageRenderQueue implements Operation.Listener {
    /**
     * Pending jobs, used to merge identical requests. An entry is removed when its operation
     * finishes or fails, or when cancelRenderings drops its last listener.
     */
    private final ArrayList<ImageRenderJob> mJobs = new ArrayList<>();
    private final Context mContext;
    /**
     * Runs only the size check in renderImage, so reading image file headers stays off the main
     * thread.
     */
    private final Handler mBackgroundThreadHandler;
    private final Handler mMainThreadHandler;
    /**
     * Set when the constructor's int is 2 or more (1 gives false, 2 gives true); passed to every
     * ImageRenderOperation.
     */
    private final boolean mUseGammaCorrection;
    private final RuleEngine mRuleEngine;

    public interface RenderListener {
        /**
         * The last two values are the image purpose and whether the bitmap came from the memory
         * cache. On a finished render the bitmap may be null, and the queue releases its reference
         * as soon as this call returns.
         */
        void onRenderImage(PageOrientation pageOrientation, int i, int i2, ReferenceCount<TiledBitmap> referenceCount, int i3, boolean z);
    }

    /**
     * State for one pending render, also stored as the operation's user info so the finish and
     * fail callbacks can find it again.
     */
    public static class ImageRenderJob {
        String cacheKey;
        int height;
        ImageCache imageCache;
        int imagePurpose;
        boolean isCancelled;
        /**
         * 1 when the canvas accepts the size or is not initialized yet, otherwise 2; chosen in
         * renderImageWithCheckedSize.
         */
        int legacyTileSizeDivider;
        ArrayList<WeakReference<RenderListener>> listeners;
        Operation operation;
        PageOrientation pageOrientation;
        int width;
    }

    public static Bitmap drawBitmapScaled(Bitmap bitmap, int i, int i2, boolean z) {
        return ImagePageRenderer.renderPage(bitmap, i, i2, z);
    }

    public static Bitmap drawBitmapScaled(String str, String str2, String str3, String str4, int i, int i2, boolean z) {
        return MDFPageRenderer.renderPage(str, str2, str3, str4, i, i2, z);
    }

    public static Bitmap[] drawTiledBitmapScaled(String str, String str2, String str3, String str4, int i, int i2, boolean z) {
        return MDFPageRenderer.renderTiledPage(str, str2, str3, str4, i, i2, z);
    }

    public ImageRenderQueue(Context context, RuleEngine ruleEngine, int i) {
        mContext = context;
        mRuleEngine = ruleEngine;
        HandlerThread handlerThread = new HandlerThread(toString());
        handlerThread.start();
        mBackgroundThreadHandler = new Handler(handlerThread.getLooper());
        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();
        mUseGammaCorrection = i >= 2;
    }

    /**
     * If either requested dimension exceeds the limit, the whole limit replaces the request rather
     * than each axis being clamped. For example, a 2000x1000 request against a 1500x1200 source
     * returns 1500x1200. When decoding the size throws IOException, the request is returned
     * unchanged. An IllegalArgumentException from resolveImageFile, for a full-size ad page, is
     * not caught here.
     */
    private IntSize checkImageSize(PageOrientation pageOrientation, IntSize intSize, boolean z) {
        File resolveImageFile = resolveImageFile(pageOrientation, intSize.width, intSize.height, z);
        try {
            IntSize decodeSizeFromBitmapFile = resolveImageFile == null ? pageOrientation.getPage().maximumZoomedRenderSizeForOrientation(pageOrientation.getOrientation(), ZoomFactor.zoomFactor(mContext)) : ExtendedFormatsBitmapUtils.decodeSizeFromBitmapFile(resolveImageFile.getAbsolutePath());
            return (intSize.width > decodeSizeFromBitmapFile.width || intSize.height > decodeSizeFromBitmapFile.height) ? decodeSizeFromBitmapFile : intSize;
        } catch (IOException e) {
            Log.error(e);
            return intSize;
        }
    }

    /**
     * The int is the image purpose. The caller returns at once; any exception thrown while
     * rendering on the main thread is logged rather than passed back.
     */
    public void renderImage(final RenderListener renderListener, final PageOrientation pageOrientation, final IntSize intSize, final int i) {
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final IntSize checkedSize = ImageRenderQueue.this.checkImageSize(pageOrientation, intSize, ImagePurpose.isSizeThumbnail(i));
                ImageRenderQueue.this.mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ImageRenderQueue.this.renderImageWithCheckedSize(renderListener, pageOrientation, checkedSize, i);
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Picks the legacy tile size divider. The divider is 1 when the canvas is uninitialized or the
     * size fits its maximum dimensions, and 2 otherwise. The oversize case throws for native
     * render variant issues, and renderImage's runnable catches and logs that.
     */
    private void renderImageWithCheckedSize(RenderListener renderListener, PageOrientation pageOrientation, IntSize intSize, int i) {
        if (!MaggioGlobals.CANVAS.isInitialized() || MaggioGlobals.CANVAS.isWithinMaxDimensions(intSize.width, intSize.height)) {
            renderImage(renderListener, pageOrientation, intSize.width, intSize.height, i, 1);
            return;
        }
        if (pageOrientation.getPage().getIssue().isNativeRenderVariant()) {
            throw new IllegalStateException("m2021 variants are not supported on this device");
        }
        renderImage(renderListener, pageOrientation, intSize.width, intSize.height, i, 2);
    }

    /**
     * A thumbnail purpose maps to cache 1, and every other purpose maps to cache 2.
     */
    public static int resolveImageCacheId(int i) {
        return ImagePurpose.isSizeThumbnail(i) ? 1 : 2;
    }

    public static ImageCache resolveImageCache(int i) {
        return Maggio.getInstance().getImageCache(resolveImageCacheId(i));
    }

    private void renderImage(RenderListener renderListener, PageOrientation pageOrientation, int i, int i2, int i3, int i4) {
        if (pageOrientation.getPage().getIssue().getIssueBasePath() == null) {
            throw new IllegalStateException("Issue must have base path");
        }
        if (i <= 0 || i2 <= 0) {
            throw new UnsupportedOperationException("Width and height must be more than zero (" + i + ", " + i2 + ")");
        }
        ImageCache resolveImageCache = resolveImageCache(i3);
        String makeCacheKey = makeCacheKey(pageOrientation, i, i2, i3);
        ReferenceCount<TiledBitmap> bitmapFromMemCache = resolveImageCache.getBitmapFromMemCache(makeCacheKey);
        // On a cache hit the listener is called synchronously with fromCache true. The queue's
        // reference is then released and the hit is recorded in the stats.
        if (bitmapFromMemCache != null) {
            renderListener.onRenderImage(pageOrientation, i, i2, bitmapFromMemCache, i3, true);
            bitmapFromMemCache.release();
            resolveImageCache.getStats().log(i, i2, null, null, Boolean.TRUE, null);
        } else {
            for (ImageRenderJob next : mJobs) {
                // A match needs the same PageOrientation instance and the same size; the purpose
                // is not compared. A request that differs only in purpose therefore joins the
                // existing job and receives that job's bitmap and purpose.
                if (next.pageOrientation == pageOrientation && next.width == i && next.height == i2) {
                    Log.debug("identical job already submitted");
                    for (WeakReference<RenderListener> weakReference : next.listeners) {
                        RenderListener renderListener2 = weakReference.get();
                        // The listener is compared by identity, so the same listener is never
                        // added twice to one job.
                        if (renderListener2 != null && renderListener2 == renderListener) {
                            return;
                        }
                    }
                    next.listeners.add(new WeakReference<>(renderListener));
                    return;
                }
            }
            // A thumbnail render needs processed thumbnails, because resolveRelativeImageFilename
            // asserts on them.
            if (ImagePurpose.isSizeThumbnail(i3) && (!pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails() == null)) {
                throw new IllegalStateException("Thumbnails must exist");
            }
            ImageRenderJob imageRenderJob = new ImageRenderJob();
            imageRenderJob.pageOrientation = pageOrientation;
            imageRenderJob.width = i;
            imageRenderJob.height = i2;
            ArrayList<WeakReference<RenderListener>> arrayList = new ArrayList<>();
            imageRenderJob.listeners = arrayList;
            arrayList.add(new WeakReference<>(renderListener));
            imageRenderJob.imagePurpose = i3;
            imageRenderJob.cacheKey = makeCacheKey;
            imageRenderJob.imageCache = resolveImageCache;
            imageRenderJob.legacyTileSizeDivider = i4;
            // The job is registered before its operation is queued, so later identical requests
            // merge into it.
            mJobs.add(imageRenderJob);
            startJob(imageRenderJob);
        }
        if (Log.isDebug()) {
            Log.debug(resolveImageCache.getStats().dumpToString());
        }
    }

    private void startJob(ImageRenderJob imageRenderJob) {
        if (Log.isVerbose()) {
            Log.verbose("startJob, width: " + imageRenderJob.width + ", height: " + imageRenderJob.height + ", imagePurpose: " + ImagePurpose.toString(imageRenderJob.imagePurpose) + ", pageIndex: " + imageRenderJob.pageOrientation.getPage().getIndexInIssue());
        }
        ImageRenderOperation imageRenderOperation = new ImageRenderOperation(imageRenderJob.pageOrientation, imageRenderJob.width, imageRenderJob.height, imageRenderJob.imagePurpose, mUseGammaCorrection);
        imageRenderOperation.setListener(this);
        // The job travels as user info, which is how operationDidFinish and
        // operationDidFailWithError recover it.
        imageRenderOperation.setUserInfo(imageRenderJob);
        imageRenderJob.operation = imageRenderOperation;
        mRuleEngine.addOperation(imageRenderOperation);
    }

    /**
     * Removes the listener, along with any cleared weak references, from every job. A job left
     * with no listeners has its operation cancelled and is marked cancelled. Such jobs are
     * collected and removed from mJobs after the loop, because removing them inside the iterator
     * loop would throw ConcurrentModificationException.
     */
    public void cancelRenderings(RenderListener renderListener) {
        ArrayList arrayList = new ArrayList();
        Iterator<ImageRenderJob> it = mJobs.iterator();
        while (it.hasNext()) {
            ImageRenderJob next = it.next();
            for (int i = 0; i < next.listeners.size(); i++) {
                WeakReference<RenderListener> weakReference = next.listeners.get(i);
                RenderListener renderListener3 = weakReference.get();
                if (renderListener3 == null || renderListener3 == renderListener) {
                    next.listeners.remove(weakReference);
                    // Steps the index back so the element that shifted into slot i is not skipped.
                    i--;
                    if (next.listeners.size() == 0) {
                        arrayList.add(next);
                        next.operation.cancel();
                        // The operation may still call back; this flag makes those callbacks skip
                        // the listeners.
                        next.isCancelled = true;
                        Log.info("Cancelling job " + next);
                    }
                }
            }
        }
        if (Log.isDebug()) {
            Log.debug("found " + arrayList.size() + " jobs to be cancelled");
        }
        mJobs.removeAll(arrayList);
    }

    /**
     * Ad pages can only be rendered as thumbnails. The thumbnail scan keeps the last thumbnail in
     * list order whose size covers the request, and falls back to the list's last entry when none
     * does. With thumbnails 200x300 and 400x600, a 300x400 request gets the second one, and so
     * does an 800x900 request through the fallback.
     */
    public static String resolveRelativeImageFilename(PageOrientation pageOrientation, int i, int i2, boolean z) {
        if (pageOrientation.getPage().getAdID() != null && !z) {
            throw new IllegalArgumentException("cannot render full size image for ads");
        }
        if (z) {
            Assertions.assertTrue(pageOrientation.areThumbnailsProcessed());
            Assertions.assertTrue(pageOrientation.getThumbnails().size() > 0);
            Iterator<Thumbnail> it = pageOrientation.getThumbnails().iterator();
            String str = null;
            while (it.hasNext()) {
                Thumbnail next = it.next();
                if (i <= next.getSize().width && i2 <= next.getSize().height) {
                    str = next.getFileReference().getFilePath();
                }
            }
            return str == null ? pageOrientation.getThumbnails().get(pageOrientation.getThumbnails().size() - 1).getFileReference().getFilePath() : str;
        }
        return pageOrientation.getPageFileReference().getFilePath();
    }

    /**
     * Returns null when no relative filename was resolved; otherwise the path is resolved against
     * the issue's base path.
     */
    public static File resolveImageFile(PageOrientation pageOrientation, int i, int i2, boolean z) {
        String resolveRelativeImageFilename = resolveRelativeImageFilename(pageOrientation, i, i2, z);
        if (resolveRelativeImageFilename == null) {
            return null;
        }
        return new File(pageOrientation.getPage().getIssue().getIssueBasePath(), resolveRelativeImageFilename);
    }

    @Override
    public void operationDidFailWithError(final Operation operation, Exception exc) {
        // Runs on the main thread like the other mJobs changes. The failed job is always dropped
        // from the pending list, so a later identical request starts a new operation.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageRenderJob imageRenderJob = (ImageRenderJob) operation.getUserInfo();
                mJobs.remove(imageRenderJob);
                if (imageRenderJob.isCancelled) {
                    return;
                }
                Iterator<WeakReference<RenderListener>> it = imageRenderJob.listeners.iterator();
                while (it.hasNext()) {
                    RenderListener renderListener = it.next().get();
                }
            }
        });
    }

    @Override
    public void operationDidFinish(final Operation operation, final Object result) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ReferenceCount<TiledBitmap> addBitmapToCache;
                TiledBitmap tiledBitmap = (TiledBitmap) result;
                ImageRenderJob imageRenderJob = (ImageRenderJob) operation.getUserInfo();
                ImageCache imageCache = imageRenderJob.imageCache;
                String str = imageRenderJob.cacheKey;
                // Listeners receive a null bitmap when the key or cache is missing.
                if (str == null || imageCache == null) {
                    addBitmapToCache = null;
                } else {
                    addBitmapToCache = imageCache.addBitmapToCache(str, tiledBitmap);
                }
                mJobs.remove(imageRenderJob);
                if (imageRenderJob.isCancelled) {
                    if (addBitmapToCache != null) {
                        addBitmapToCache.release();
                    }
                    return;
                }
                Iterator<WeakReference<RenderListener>> it = imageRenderJob.listeners.iterator();
                while (it.hasNext()) {
                    RenderListener renderListener = it.next().get();
                    if (renderListener != null) {
                        renderListener.onRenderImage(imageRenderJob.pageOrientation, imageRenderJob.width, imageRenderJob.height, addBitmapToCache, imageRenderJob.imagePurpose, false);
                    }
                }
                if (addBitmapToCache != null) {
                    addBitmapToCache.release();
                }
            }
        });
    }

    /**
     * The GUID and the orientation int are joined without a separator, followed by width, height
     * and purpose separated by colons. For example, GUID "abc", orientation 1, 800x600 and purpose
     * 3 give "abc1:800:600:3".
     */
    public static String makeCacheKey(PageOrientation pageOrientation, int i, int i2, int i3) {
        return pageOrientation.getPage().getGuid() + pageOrientation.getOrientation().toInt() + ":" + i + ":" + i2 + ":" + i3;
    }
}

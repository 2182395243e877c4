package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Unzip;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 *  Download, copy and delete operations for ads managed by an {@link AdManager}.
 */
class AdOperations {
    /** The {@link AdManager} owning this {@link AdOperations} instance. */
    private final AdManager mAdManager;

    /** The internal thread handler to dispatch to. */
    private final Handler mBackgroundThreadHandler;

    /** Tracks ads and their states. */
    private final AdStates mAdStates;

    /**
     *  If not null, denotes a container (identified by its containerDir) that
     *  should not be deleted because another thread is using it.
     */
    private File mBlockingContainerDir;

    /**
     *  Ads whose copy has been deferred because the ad to copy from is still
     *  downloading. They are loaded again once a running download or copy finishes.
     */
    private final List<Ad> mDeferredCopyAds = new ArrayList<Ad>();

    /** Queue used to run the ad downloads. */
    private final IUrlDownloadQueue mDownloadQueue;

    /** The handler corresponding to the main UI thread. */
    private final Handler mMainThreadHandler;

    /**
     *  This will download an online ad package to a local directory.
     *  If incomplete, the ad is not considered available until completed.
     *
     *  If an ad with the given id does not yet exist in the container, or
     *  its corresponding URL has changed, then it is downloaded, unzipped, and
     *  treated as a fresh download.
     *
     *  If the same ad exists in some other container (with a different id
     *  and/or container), then the ad is copied from there.
     *
     *  NOTE: Not for multithreaded use. Do not call from asynchronous code.
     *
     *  @param  identifier          Ad id to download.
     *  @param  remoteURL           The URL of the online ad package.
     *  @param  byteSize            The size of the ad package in bytes (optional).
     *                              If the downloaded package size does not match
     *                              with this size, the download is considered failed.
     *                              Pass -1 to ignore this feature.
     *  @param  containerDir        The dir where the ad package will be downloaded.
     *                              Use {@link #deleteContainer} to remove.
     */
    public void loadAd(String identifier, URL remoteURL, long byteSize, File containerDir) {
        // All AdStates reads and writes happen on the main thread. The background thread only does
        // file work and posts its results back.
        Assertions.assertMainThread();
        Log.debug("Requesting load for ad '" + identifier + "', url '" + remoteURL + "', containerDir '" + containerDir.getAbsolutePath() + "'.");

        // Check if ad already exists.
        Ad existingAdIgnoringOtherDetails = mAdStates.getExistingAdWithUrlIgnoringDetails(remoteURL, identifier, containerDir);

        if (existingAdIgnoringOtherDetails != null) {
            Ad newAd = createNewAd(identifier, remoteURL, byteSize, containerDir);

            // Copying now would read a half-written source. checkForDeferredAds runs loadAd again
            // for this ad after a download or copy finishes. By then the source is either EXISTS
            // and gets copied, or it was removed on failure and this ad is downloaded fresh.
            if (mAdStates.getState(existingAdIgnoringOtherDetails.getIdentifier(), existingAdIgnoringOtherDetails.getContainerDir()) == Ad.State.DOWNLOADING) {
                // The same ad exists as still downloading, so we must wait.
                Log.debug("Ad is still downloading, deferring copy.");
                mDeferredCopyAds.add(newAd);
            }
            else {
                // Copy the existing ad into the new location.
                copyExistingAd(existingAdIgnoringOtherDetails, newAd);
            }
        }
        else {
            Ad ad = mAdStates.getAd(identifier, containerDir);

            if (ad == null) {
                // New ad.
                ad = createNewAd(identifier, remoteURL, byteSize, containerDir);
            }
            else if (ad.getRemoteURL().equals(remoteURL) == false) {
                // New URL => re-download, delete existing ad and mark as new.
                Log.debug("URL for ad '" + identifier + "' has changed, deleting and re-downloading.");
                // The state is dropped right away, but the directory is deleted later on the
                // background thread. Because that thread is serial, the deletion runs before the
                // unzip of the new download, which is posted later.
                performDeleteAd(identifier, containerDir);
                ad = createNewAd(identifier, remoteURL, byteSize, containerDir);
            }

            // The ad needs to be loaded, or is already loaded,
            // and has to be verified still existing on disk.

            // Call back to only indicate the start of the load, here.
            mAdManager.postOnLoadStarted(ad.getIdentifier(), ad.getContainerDir());

            Ad.State state = mAdStates.getState(identifier, containerDir);

            if (Ad.isOrWillBeAvailableOnDisk(state)) {
                if (state == Ad.State.EXISTS) {
                    // State says EXISTS but the directory is missing. The in-memory states are out
                    // of sync with the disk, so all states are rechecked and the ad is fetched
                    // again.
                    if (ad.getDir().exists()) {
                        mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                    }
                    else {
                        verifyAllAds();
                        downloadAd(ad);
                    }
                }
                else {
                    // A load is already in progress.
                    Log.debug("Ad is already downloading or copying.");
                }
            }
            else {
                downloadAd(ad);
            }
        }
    }

    private void loadAd(Ad ad) {
        loadAd(ad.getIdentifier(), ad.getRemoteURL(), ad.getByteSize(), ad.getContainerDir());
    }

    public AdOperations(AdManager adManager, AdStates adStates, IUrlDownloadQueue downloadQueue) {
        mAdManager = adManager;
        final HandlerThread handlerThread = new HandlerThread("fi.selbenix.ads.adoperations");
        handlerThread.start();
        mBackgroundThreadHandler = new Handler(handlerThread.getLooper());
        // setThreadPriority without a thread id applies to the calling thread, so it is posted to
        // run on the handler thread itself. The HandlerThread runs one task at a time, so unzips,
        // copies and deletes run in the order they were posted.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
        });
        mAdStates = adStates;

        mDownloadQueue = downloadQueue;
        // Results from background work are posted through this handler so that state changes stay
        // on the main thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /** Unzips the downloaded package in the background, then updates the ad state on the main thread. */
    private void adDownloaded(final Ad ad, final URLDownload download) {
        Log.debug("Downloaded file with length: " + download.getReceivedTotalLength());

        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final File file = download.getDestinationFile();

                if (file == null) {
                    Log.error("Destination file is null!");
                    return;
                }

                // Background thread.
                final boolean unzipSucceeded = unzipAd(file, ad);

                // Main thread.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (unzipSucceeded) {
                            mAdStates.setState(Ad.State.EXISTS, ad.getIdentifier(), ad.getContainerDir());
                            mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                        }
                        else {
                            Log.error("Unzip failed for ad '" + ad + "'.");
                            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
                            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
                        }

                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    /**
     * An ad counts as deleted whether it was removed from the states or only marked DELETED.
     */
    private boolean adHasBeenDeleted(Ad ad) {
        Ad existingAd = mAdStates.getAd(ad.getIdentifier(), ad.getContainerDir());
        Ad.State state = mAdStates.getState(ad.getIdentifier(), ad.getContainerDir());
        return (existingAd == null || state == Ad.State.DELETED);
    }

    /**
     *  Checks whether to cancel a download or not. If so, cancels and returns true.
     *  A download is cancelled if its ad has been removed or marked as deleted.
     *
     *  @param  download        The download to check.
     *  @param  ad              The ad being downloaded.
     *  @return <code>true</code> if the download was cancelled, <code>false</code>
     *          otherwise.
     */
    private boolean cancelDownloadIfNeeded(URLDownload download, Ad ad) {
        boolean needsCancel = adHasBeenDeleted(ad);

        if (needsCancel) {
            Log.debug("Ad no longer exists.");
            download.cancel();
            return true;
        }

        return false;
    }

    private void checkForDeferredAds() {
        if (mDeferredCopyAds.size() == 0) {
            return;
        }

        Log.debug("Deferred ads exist.");
        // Only one deferred ad is taken per finished operation. The rest are picked up when the
        // operation started by this reload finishes and calls this method again.
        Ad nextDeferredAd = mDeferredCopyAds.remove(0);
        loadAd(nextDeferredAd);
    }

    private void copyExistingAd(final Ad adToCopy, final Ad newAd) {
        // Set on the main thread before the copy is posted, so a deleteContainer call that arrives
        // after this point sees the source container as busy. Only one container is tracked at a
        // time.
        mBlockingContainerDir = adToCopy.getContainerDir();
        Log.debug("Copying ad '" + adToCopy.getIdentifier() + "' to '" + newAd.getIdentifier() + "'...");
        mAdStates.setState(Ad.State.COPYING, newAd.getIdentifier(), newAd.getContainerDir());
        mAdManager.postOnLocalCopyStarted(newAd.getIdentifier(), newAd.getContainerDir());

        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean copyResult = performAdCopy(adToCopy, newAd);
                // Cleared on the background thread as soon as the files are copied, not in the
                // main-thread runnable below. deleteContainer may spin on the main thread while
                // waiting, and then that runnable could not run until the wait ends, so clearing
                // it there would never release the wait.
                mBlockingContainerDir = null;

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the ad was deleted while copying, no callback is posted and the state
                        // is left as it is.
                        boolean adDeleted = adHasBeenDeleted(newAd);
                        if (adDeleted) {
                            // Deleted while copying, nothing to report.
                        }
                        else if (copyResult) {
                            mAdStates.setState(Ad.State.EXISTS, newAd.getIdentifier(), newAd.getContainerDir());
                            mAdManager.postOnLoaded(newAd.getIdentifier(), newAd.getContainerDir());
                        }
                        else {
                            Log.error("Local copy failed for ad '" + newAd + "'.");
                            // Unlike a failed download, a failed copy leaves the ad registered
                            // with state NEW.
                            mAdStates.setState(Ad.State.NEW, newAd.getIdentifier(), newAd.getContainerDir());
                            mAdManager.postOnLoadFailed(newAd.getIdentifier(), newAd.getContainerDir());
                        }

                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    private Ad createNewAd(String identifier, URL remoteURL, long byteSize, File containerDir) {
        Ad ad = new Ad(identifier, remoteURL, containerDir, byteSize);
        mAdStates.add(ad);
        return ad;
    }

    private void downloadAd(final Ad ad) {
        // DOWNLOADING is set first so that loadAd calls arriving meanwhile see a load in progress.
        // If the temp dir cannot be created, the ad is removed again.
        mAdStates.setState(Ad.State.DOWNLOADING, ad.getIdentifier(), ad.getContainerDir());

        File tempDir = ad.getTempDir();
        if (tempDir.exists() == false && tempDir.mkdirs() == false) {
            Log.error("Could not create temp directory: " + tempDir.getAbsolutePath());
            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            return;
        }

        // The zip sits at tempDir/identifier.zip. unzipAd extracts it to tempDir/identifier and
        // then renames that to containerDir/identifier.
        File targetFile = new File(ad.getTempDir(), ad.getIdentifier() + ".zip");
        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(ad.getRemoteURL(), targetFile);

        download.setListener(new URLDownload.Listener() {
            // The listener is created per download, so this flag ensures one completion is handled
            // per download even if onCompletion fires twice.
            private boolean mDownloadCompleted = false;

            @Override
            public void onCompletion(URLDownload download, boolean isFinished, Exception error) {
                if (mDownloadCompleted) {
                    // Shouldn't happen, just causes more noise in the log and doing this extra work.
                    return;
                }

                mDownloadCompleted = true;
                onAdDownloadCompletion(download, isFinished, ad);
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                onAdDownloadProgress(download, ad);
            }

            @Override
            public void onStart(URLDownload download) {
                onAdDownloadStart(download, ad);
            }

        });

        mDownloadQueue.queueDownload(download);
    }

    private void onAdDownloadCompletion(URLDownload download, boolean isFinished, Ad ad) {
        // Main thread.
        Assertions.assertMainThread();

        // A deleted ad still ends in the failure branch below, because needsCancel blocks the
        // success path. The partial package is removed and postOnLoadFailed is posted.
        boolean needsCancel = adHasBeenDeleted(ad);

        if (needsCancel) {
            // The ad was deleted while downloading, so the downloaded package is discarded.
            Log.debug("Ad no longer exists.");
            File destinationFile = download.getDestinationFile();
            if (destinationFile == null || destinationFile.delete() == false) {
                Log.warn("Could not delete ad package.");
            }
        }

        // Without an expected byte size on the ad, any received length is accepted.
        boolean adSizeIsValid = ad.getByteSize() <= 0 || download.getReceivedTotalLength() == ad.getByteSize();
        // Was a valid status code returned?
        boolean transferCompleted = download.getHttpStatusCode() == 200 ||
                              download.getHttpStatusCode() == 206;

        // All four conditions are required. Any failure removes the ad from the states rather than
        // resetting it, so the next loadAd treats it as new.
        if (isFinished && transferCompleted && adSizeIsValid && needsCancel == false) {
            adDownloaded(ad, download);
        }
        else {
            Log.error("Download from URL '" + download.getURL() + "' failed for ad '" + ad + "'.");
            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            checkForDeferredAds();
        }
    }

    private void onAdDownloadProgress(URLDownload download, Ad ad) {
        Assertions.assertMainThread();

        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            return;
        }

        // The total is taken from the ad's byteSize, falling back to the server's content length.
        // If both are 0 or less it becomes -1. For example, byteSize -1 with content length 0
        // reports -1.
        long totalByteSize = ad.getByteSize();
        if (totalByteSize <= 0) {
            totalByteSize = download.getExpectedTotalContentLength();
        }
        if (totalByteSize <= 0) {
            totalByteSize = -1;
        }

        mAdManager.postOnDownloadProgress(ad.getIdentifier(), ad.getContainerDir(), download.getReceivedTotalLength(), totalByteSize);
    }

    private void onAdDownloadStart(URLDownload download, Ad ad) {
        Assertions.assertMainThread();

        if (cancelDownloadIfNeeded(download, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            return;
        }

        mAdManager.postOnDownloadStarted(ad.getIdentifier(), ad.getContainerDir());
    }

    private static boolean performAdCopy(Ad adToCopy, Ad newAd) {
        Assertions.assertNotMainThread();

        boolean copyResult = false;

        // On failure the partially copied target is deleted so that incomplete files do not remain
        // in newAd's directory.
        if (Helpers.copyDirectory(adToCopy.getDir(), newAd.getDir())) {
            copyResult = true;
        }
        else {
            Log.error("Error while copying '" + adToCopy.getDir().getPath() + "' to '" + newAd.getDir().getPath() + "', deleting target.");
            if (Helpers.deleteDirectory(newAd.getDir()) == false) {
                Log.error("Could not delete '" + newAd.getDir().getPath() + "'.");
            }
        }

        return copyResult;
    }

    private void performDeleteAd(final String identifier, final File containerDir) {
        Log.debug("Deleting ad '" + identifier + "' from container: " + containerDir.getPath());
        mAdStates.removeAd(identifier, containerDir);

        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                File localDir = new File(containerDir, identifier);
                if (localDir.exists() == false) {
                    // Ignore, there's a small chance that the ad was
                    // no longer on disk and only in memory, which means
                    // that it had perhaps been deleted from disk outside
                    // this library.
                    Log.warn("No ad with identifier '" + identifier + "' found in container: " + containerDir.getPath());
                }
                else {
                    if (Helpers.deleteDirectory(localDir)) {
                        Log.debug("Ad '" + identifier + "' deleted.");
                    }
                    else {
                        Log.error("Could not delete " + localDir.getPath());
                    }
                }
            }
        });
    }

    /** Runs on the background thread.*/
    private boolean unzipAd(File file, Ad ad) {
        Assertions.assertNotMainThread();
        // extract zip
        File tempDir = new File(ad.getTempDir(), ad.getIdentifier());
        Unzip unzip = new Unzip();

        if (unzip.extract(file, tempDir) == false) {
            Log.error("Unzipping of ad failed: " + file);
            return false;
        }

        // delete file
        if (file.delete() == false) {
            Log.error("Could not delete file: " + file.getName());
        }

        // copy mraid
        if (mAdManager.copyMraid(ad.getIdentifier(), ad.getTempDir()) == false) {
            Log.error("Could not copy MRAID to " + ad.getTempDir().getPath());
        }

        // move to final location
        File adDir = new File(ad.getContainerDir(), ad.getIdentifier());

        // delete if exists
        if (adDir.exists()) {
            Log.debug("Ad directory already exists, deleting.");
            if (Helpers.deleteDirectory(adDir) == false) {
                Log.error("Could not delete directory: " + adDir.getName());
            }
        }

        // The container directory may have been removed from disk, so it is recreated before the
        // rename.
        if (adDir.getParentFile().exists() == false) {
            Log.debug("trying to rename to dir where parent dir does not exist, creating: " + adDir.getParentFile());
            if (adDir.getParentFile().mkdirs() == false) {
                Log.error("Could not create parent dir.");
                return false;
            }
        }

        // File.renameTo returns false instead of throwing, for example when source and target are
        // on different file systems.
        if (tempDir.renameTo(adDir) == false) {
            Log.error("Could not move ad from temp to container, failed to rename directory: " + tempDir + " to: " + adDir);
            return false;
        }

        return true;
    }

    private void verifyAllAds() {
        Log.error("Ad state mismatch! Verifying all ad states. This has likely happened because a container directory has been deleted without calling deleteContainer().");
        mAdStates.verifyAllAds();
    }

    /**
     *  Stalls the running thread until an asynchronous operation in the background
     *  is finished.
     *
     *  @param  containerDir    The container block.
     */
    private void waitUntilContainerIsFree(File containerDir) {
        // Polls every 100 ms on the calling thread. An interrupt is logged and the wait continues.
        // It returns at once if no copy is running or if the copy uses another container.
        while (true) {
            File blockingContainerDir = mBlockingContainerDir;
            if (blockingContainerDir == null || !blockingContainerDir.equals(containerDir)) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.error(e);
            }
        }
    }

    /**
     *  Deletes an ad from the given container.
     *
     *  @param  identifier  The ad id to delete.
     *  @param  containerDir          The container directory.
     */
    public void deleteAd(String identifier, File containerDir) {
        Assertions.assertMainThread();
        performDeleteAd(identifier, containerDir);
    }

    /**
     *  Removes a container from the ad states.
     *
     *  If a copy from this container is currently in progress, then
     *  execution will stall until said operation is complete.
     */
    public void deleteContainer(File containerDir) {
        // Waits first so the states of a container are not removed while a copy is still reading
        // from it.
        waitUntilContainerIsFree(containerDir);
        mAdStates.removeContainer(containerDir);
    }

    /**
     *  Returns the {@link Ad} represented by the given id, or <i>null</i> if
     *  it does not exist in the disk, has been deleted, or the container
     *  has been deleted.
     *
     *  @param  identifier  The ad id.
     *  @param  containerDir          The container directory.
     *  @return             The {@link Ad} object, or null.
     */
    public Ad getAd(String identifier, File containerDir) {
        Assertions.assertMainThread();
        Ad ad = mAdStates.getAd(identifier, containerDir);

        if (ad == null) {
            Log.debug("Ad does not exist.");
            return null;
        }

        Ad.State state = mAdStates.getState(identifier, containerDir);
        // Only EXISTS counts. DOWNLOADING, COPYING, DELETED and other states all return null.
        if (state != Ad.State.EXISTS) {
            Log.debug("Ad does not exist on disk yet or has been deleted.");
            return null;
        }
        else if (ad.getDir().exists() == false) {
            verifyAllAds();
            return null;
        }

        return ad;
    }

    /**
     *  Returns whether an ad is being loaded (downloaded or copied), or not.
     *
     *  @param  identifier  The ad id.
     *  @param  containerDir          The container directory.
     *  @return             Boolean.
     */
    public boolean isLoadingAd(String identifier, File containerDir) {
        Ad.State state = mAdStates.getState(identifier, containerDir);

        // A null state means the ad is not tracked at all.
        boolean adExistsInWorkingMemory = (state != null);
        boolean isLoading = (state == Ad.State.DOWNLOADING) ||
                            (state == Ad.State.COPYING);

        return (adExistsInWorkingMemory && isLoading);
    }
} // AdOperations

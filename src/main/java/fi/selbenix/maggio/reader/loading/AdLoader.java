/*
 * Tracks a batch of ad packages that AdManager loads into one container directory, and reports to
 * a single Listener the result for each ad, the byte progress summed over all ads, and a finished
 * signal. The expected call order is prepareForLoadingAds, then queueAd for each ad, then
 * setListener, then startLoading. startLoading marks ads already on disk as loaded and hands every
 * other ad to AdManager.loadAd. A persistent listener registered with AdManager then moves each
 * AdState through its State values. Whenever an ad reaches a terminal state and every state is
 * LOADED or FAILED, a final progress update and onFinished are posted. cancel and invalidate
 * detach both listeners, and cancel also deletes ads that are still loading.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

public class AdLoader {
    /**
     * Mutable record for one queued ad. Its expected size starts as the preload size passed to
     * queueAd and may be replaced by a content length that AdManager reports later.
     */
    public static class AdState {
        private long mDownloadedBytes;
        private long mExpectedSize;
        private String mIdentifier;
        private URL mPackageURL;
        private State mState;

        public long getDownloadedBytes() {
            return mDownloadedBytes;
        }

        public long getExpectedSize() {
            return mExpectedSize;
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public URL getPackageURL() {
            return mPackageURL;
        }

        public State getState() {
            return mState;
        }

        public void setDownloadedBytes(long downloadedBytes) {
            mDownloadedBytes = downloadedBytes;
        }

        public void setExpectedSize(long expectedSize) {
            mExpectedSize = expectedSize;
        }

        public void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        public void setPackageURL(URL packageURL) {
            mPackageURL = packageURL;
        }

        public void setState(State state) {
            mState = state;
        }

        public String toString() {
            return "AdInfo@" + Integer.toHexString(hashCode()) + "{ "
                    + "identifier='" + mIdentifier + "', "
                    + "url='" + mPackageURL + "', "
                    + "size=" + mExpectedSize + ", "
                    + "state=" + mState
                    + " }";
        }

        /**
         * queueAd sets UNKNOWN. Events from AdManager move an ad through LOCAL_COPYING,
         * WAITING_DOWNLOAD_START or DOWNLOADING, and it ends in LOADED or FAILED. isAllDone counts
         * only those last two states as done.
         */
        public enum State {
            UNKNOWN,
            LOCAL_COPYING,
            WAITING_DOWNLOAD_START,
            DOWNLOADING,
            LOADED,
            FAILED
        }
    }

    /**
     * onDownloadProgress receives byte sums over all queued ads, not the bytes of one ad.
     * onFinished receives true if any ad ended in FAILED.
     */
    public interface Listener {
        void onAdLoadFailed(AdLoader adLoader, String identifier);

        void onAdLoaded(AdLoader adLoader, String identifier);

        void onDownloadProgress(AdLoader adLoader, long downloadedBytes, long totalBytes);

        void onFinished(AdLoader adLoader, boolean adLoadFailed);
    }

    /**
     * Keyed by ad identifier. queueAd rejects duplicates, so each identifier has exactly one
     * state.
     */
    private final HashMap<String, AdState> mAdStates = new HashMap<>();
    private final AdManager mAdManager;
    private boolean mCancelled;
    /**
     * Set by prepareForLoadingAds. startLoading and the persistent listener callbacks call methods
     * on it without a null check, so prepareForLoadingAds must run before startLoading.
     */
    private File mContainerDir;
    private boolean mIsLoading;
    private Listener mListener;
    /**
     * Created by startLoading, and removed from AdManager and set to null by both cancel and
     * invalidate.
     */
    private AdManager.PersistentListener mPersistentListener;

    public AdLoader(AdManager adManager) {
        mAdManager = adManager;
    }

    /**
     * Called after each ad reaches LOADED or FAILED and once at the end of startLoading. It posts
     * the final progress update before onFinished, so the listener sees complete totals first.
     */
    private void checkForCompletion() {
        if (!isAllDone()) {
            return;
        }

        postOnDownloadProgress();

        postOnFinished();
    }

    /**
     * An empty map also counts as done. With no queued ads, startLoading therefore reports
     * progress 0/0 and then onFinished(false) straight away.
     */
    private boolean isAllDone() {
        boolean allDone = true;
        for (AdState adState: mAdStates.values()) {
            switch (adState.getState()) {
                case UNKNOWN:
                case LOCAL_COPYING:
                case WAITING_DOWNLOAD_START:
                case DOWNLOADING: {
                    allDone = false;
                    break;
                }
                case LOADED:
                case FAILED: {
                    break;
                }
            }
        }
        return allDone;
    }

    private void postOnAdLoadFailed(final String identifier) {
        if (mListener != null) {
            mListener.onAdLoadFailed(this, identifier);
        }
    }

    private void postOnAdLoaded(final String identifier) {
        if (mListener != null) {
            mListener.onAdLoaded(this, identifier);
        }
    }

    /** A general progress update, resilient to individual ad failures. */
    private void postOnDownloadProgress() {
        // Failed ads are counted as fully downloaded, so the totals can still reach completion.
        // For example, ad A at 300 of 1000 bytes, ad B failed with 500 expected and ad C copying
        // locally give 800 of 1500. Ads with no positive expected size add nothing.
        long totalBytesDownloaded = 0;
        long totalExpectedBytes = 0;
        for (AdState adState: mAdStates.values()) {
            AdState.State state = adState.getState();
            switch (state) {
                case LOADED:
                case DOWNLOADING:
                case WAITING_DOWNLOAD_START: {
                    if (adState.getExpectedSize() > 0) {
                        totalBytesDownloaded += adState.getDownloadedBytes();
                        totalExpectedBytes += adState.getExpectedSize();
                    }
                    break;
                }
                case FAILED: {
                    if (adState.getExpectedSize() > 0) {
                        totalBytesDownloaded += adState.getExpectedSize();
                        totalExpectedBytes += adState.getExpectedSize();
                    }
                    break;
                }
                // Local copies involve no download, so they are left out of the byte totals.
                case UNKNOWN:
                case LOCAL_COPYING: {
                    break;
                }
            }
        }

        if (mListener != null) {
            mListener.onDownloadProgress(this, totalBytesDownloaded, totalExpectedBytes);
        }
    }

    /**
     * Holds back progress while any ad is still UNKNOWN, that is, before AdManager has reported an
     * event for it, so partial totals are not reported.
     */
    private void postOnDownloadProgressIfAllAdStatesAreKnown() {
        for (AdState adState: mAdStates.values()) {
            if (adState.getState() == AdState.State.UNKNOWN) {
                return;
            }
        }

        postOnDownloadProgress();
    }

    /**
     * Stops at the first FAILED state found. A single failure is enough to report the batch as
     * failed, even if the other ads loaded.
     */
    private void postOnFinished() {
        boolean adLoadFailed = false;
        for (AdState adState: mAdStates.values()) {
            if (adState.getState() == AdState.State.FAILED) {
                adLoadFailed = true;
                break;
            }
        }
        if (mListener != null) {
            mListener.onFinished(this, adLoadFailed);
        }
    }

    /** Cancels current loading operation if in progress.
     * Any already loaded files will stay in disk and can be reused later for loading. */
    public void cancel() {
        // The listener is cleared first, so the previous listener gets no further callbacks.
        Assertions.assertMainThread();
        mIsLoading = false;
        mCancelled = true;
        mListener = null;

        mAdManager.removePersistentListener(mPersistentListener);
        mPersistentListener = null;

        // Cancel all loading ads, delete resources.
        for (AdState adState: mAdStates.values()) {
            // Only ads that AdManager reports as still loading are deleted. Ads that finished
            // loading stay on disk for reuse.
            if (mAdManager.isLoadingAd(adState.getIdentifier(), mContainerDir)) {
                mAdManager.deleteAd(adState.getIdentifier(), mContainerDir);
            }
        }
    }

    /**
     * Detaches both listeners like cancel does, but leaves mIsLoading unchanged and does not stop
     * or delete ads that are still loading.
     */
    public void invalidate() {
        mCancelled = true;
        mListener = null;

        mAdManager.removePersistentListener(mPersistentListener);
        mPersistentListener = null;
    }

    public void prepareForLoadingAds(File containerDir) {
        if (containerDir == null) {
            throw new IllegalArgumentException("containerDir must not be null");
        }
        if (!containerDir.exists()) {
            throw new IllegalArgumentException("containerDir must exist");
        }
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        // mAdStates is never cleared in this class, so a loader that has queued ads cannot be
        // prepared again.
        if (mAdStates.size() > 0) {
            throw new IllegalStateException("Loading already prepared");
        }
        mContainerDir = containerDir;
    }

    /**
     * preloadSize becomes the ad's expected size. A value of zero or less leaves the size unknown
     * until a content length arrives in onDownloadProgress.
     */
    public void queueAd(String adIdentifier, URL packageURL, long preloadSize) {
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading, can't add ads");
        }

        AdState adState = mAdStates.get(adIdentifier);
        if (adState != null) {
            throw new IllegalStateException("Already queued ad with identifier");
        }

        adState = new AdState();
        adState.setIdentifier(adIdentifier);
        adState.setPackageURL(packageURL);
        adState.setDownloadedBytes(0);
        adState.setExpectedSize(preloadSize);
        adState.setState(AdState.State.UNKNOWN);
        mAdStates.put(adIdentifier, adState);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void startLoading() {
        Assertions.assertMainThread();
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        if (mListener == null) {
            throw new IllegalStateException("Listener must not be null");
        }
        // Only cancel resets this flag, so once started the loader rejects any further queueAd or
        // startLoading calls.
        mIsLoading = true;

        mPersistentListener = new AdManager.PersistentListener() {
            @Override
            public void onDownloadProgress(String identifier, File containerDir, long totalBytesRead, long contentLength) {
                // Events for a different container directory, or for identifiers this loader did
                // not queue, are ignored.
                if (!mContainerDir.equals(containerDir) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.debug("onDownloadProgress " + identifier + ": "
                        + totalBytesRead + "/" + contentLength);
                AdState adState = mAdStates.get(identifier);
                adState.setDownloadedBytes(totalBytesRead);
                // A content length replaces the expected size only when no positive size is known,
                // so a positive preload size always takes precedence. For example, preload 0 and
                // content length 2048 give an expected size of 2048.
                if (contentLength > 0 && adState.getExpectedSize() <= 0) {
                    adState.setExpectedSize(contentLength);

                }

                postOnDownloadProgressIfAllAdStatesAreKnown();
            }

            @Override
            public void onDownloadStarted(String identifier, File containerDir) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.debug("onDownloadStarted " + identifier);
                mAdStates.get(identifier).setState(AdState.State.DOWNLOADING);
            }

            @Override
            public void onLoadFailed(String identifier, File containerDir) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.warn("onLoadFailed " + identifier);
                mAdStates.get(identifier).setState(AdState.State.FAILED);
                postOnAdLoadFailed(identifier);
                checkForCompletion();
            }

            @Override
            public void onLoadStarted(String identifier, File containerDir) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(identifier) == null) {
                    return;
                }
                final AdState adState = mAdStates.get(identifier);
                Log.info("onLoadStarted " + identifier + ", expected size " +
                        adState.getExpectedSize() / 1024 + " kB");
                adState.setState(AdState.State.WAITING_DOWNLOAD_START);
            }

            @Override
            public void onLoaded(String identifier, File containerDir) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.info("onLoaded " + identifier);
                AdState adState = mAdStates.get(identifier);
                adState.setState(AdState.State.LOADED);
                // Setting the downloaded bytes to the expected size makes a loaded ad count as
                // 100% in the totals, even if no final progress event arrived.
                if (adState.getExpectedSize() > 0) {
                    adState.setDownloadedBytes(adState.getExpectedSize());
                }
                postOnAdLoaded(identifier);
                checkForCompletion();
            }

            @Override
            public void onLocalCopyStarted(String identifier, File containerDir) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.debug("onLocalCopyStarted " + identifier);
                mAdStates.get(identifier).setState(AdState.State.LOCAL_COPYING);
            }
        };

        // Registered before any loadAd call, so events that AdManager raises for these loads reach
        // this loader.
        mAdManager.addPersistentListener(mPersistentListener);

        // mAdStates will have AdStates that were populated with prior calls
        // to queueAd().
        for (AdState adState: mAdStates.values()) {
            // loadAd takes the size as an int, so a size above Integer.MAX_VALUE is logged as an
            // error before the cast.
            if (adState.getExpectedSize() > Integer.MAX_VALUE) {
                Log.error("Ad size is larger than Integer.MAX_VALUE, ad '" + adState + "'.");
            }

            // An ad already present in the directory is marked LOADED and reported at once,
            // without calling loadAd.
            if (mAdManager.hasLoadedAd(adState.getIdentifier(), mContainerDir)) {
                adState.setState(AdState.State.LOADED);
                postOnAdLoaded(adState.getIdentifier());
            }
            else {
                mAdManager.loadAd(adState.getIdentifier(), adState.getPackageURL(),
                        (int) adState.getExpectedSize(), mContainerDir);
            }
        }
        // Handles the case where every ad was already on disk or none was queued, because no
        // AdManager event will arrive to trigger completion.
        checkForCompletion();
    }
}

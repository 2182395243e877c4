package fi.selbenix.maggio.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.reader.editions.EditionsReaderActivity;
import fi.selbenix.maggio.reader.editions.EditionsReaderConfiguration;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SlotAdProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LibraryIssue object represents an issue in the library that can be loaded and read, along
 * with its state on disk and methods to perform operations on that issue.
 * <p>
 * When this object is created, the issue does not exist yet. Calling startDownload starts a
 * download and the issue is created. After download is complete, the in-memory representation
 * must be prepared for reading by calling startPreparingForPresentation. Without this step,
 * the issue can't be opened.
 * <p>
 * LibraryIssue object is not thread safe.
 *
 */
public class LibraryIssue {

    /**
     * This defines states the load of an issue can be in.
     */
    public static class LoadState {
        /**
         * isLoading treats INVALID as idle, like INITIALIZED.
         */
        public enum State {
            INVALID,
            /* Initial state. This is the state where after error the loading can be resumed from. */
            INITIALIZED,
            /** DOWNLOADING the issue. */
            DOWNLOADING,
            /* PROCESSING the downloaded issue. */
            PROCESSING,
            /* After processing the the issue, it's PROCESSED. */
            PROCESSED
        }

        /**
         * Set directly by the start and continue methods, cancel and loadMetadata, or derived from
         * the done flags by updateStateAfterEvent.
         */
        private State mState;

        /* Versions of the metadata and the archive being loaded. */
        private int mMetadataVersion;
        private int mArchiveVersion;

        /* True when download is done, false otherwise. */
        private boolean mIsDoneDownloading;

        /* True when extraction is done, false otherwise. */
        private boolean mIsDoneExtracting;

        /* True when processing is done true, otherwise false */
        private boolean mIsDoneProcessing;

        /* Progress of processing the issue.*/
        private float mProcessingProgress;

        /*
         * If download has started
         */
        private boolean mHasDownloadBegun;

        /*
         * How many bytes were downloaded before pausing
         */
        private long mBytesDownloadedBeforeResume;

        /*
         * Total bytes downloaded, includes also bytes downloaded before resume
         */
        private long mTotalBytesDownloaded;

        /*
         * Sum of archive and metadata size
         */
        private long mExpectedTotalBytes;

        /*
         * Archive download size
         */
        private long mArchiveDownloadSize;

        /*
         * Metadata download size
         */
        private long mMetadataDownloadSize;

        /*
         * Are mandatory pages processed
         */
        private boolean mAreMandatoryPagesProcessed;

        /*
         * Are there ad pages left unprocessed
         */
        private boolean mHasUnprocessedAdPages;

        /**
         * The LibraryIssue constructor sets this to -1 before any speed is known.
         */
        private float mCurrentDownloadSpeed;

        public boolean areMandatoryPagesProcessed() {
            return mAreMandatoryPagesProcessed;
        }

        /**
         * A field-by-field copy that gives the loader its own state. A new field must be added
         * here, or the copy resets it to its default.
         */
        @Override
        public Object clone() {
            LoadState loadState = new LoadState();
            loadState.mState = mState;
            loadState.mMetadataVersion = mMetadataVersion;
            loadState.mArchiveVersion = mArchiveVersion;
            loadState.mIsDoneDownloading = mIsDoneDownloading;
            loadState.mIsDoneExtracting = mIsDoneExtracting;
            loadState.mIsDoneProcessing = mIsDoneProcessing;
            loadState.mProcessingProgress = mProcessingProgress;
            loadState.mHasDownloadBegun = mHasDownloadBegun;
            loadState.mBytesDownloadedBeforeResume = mBytesDownloadedBeforeResume;
            loadState.mTotalBytesDownloaded = mTotalBytesDownloaded;
            loadState.mExpectedTotalBytes = mExpectedTotalBytes;
            loadState.mArchiveDownloadSize = mArchiveDownloadSize;
            loadState.mMetadataDownloadSize = mMetadataDownloadSize;
            loadState.mAreMandatoryPagesProcessed = mAreMandatoryPagesProcessed;
            loadState.mHasUnprocessedAdPages = mHasUnprocessedAdPages;
            loadState.mCurrentDownloadSpeed = mCurrentDownloadSpeed;
            return loadState;
        }

        public long getArchiveDownloadSize() {
            return mArchiveDownloadSize;
        }

        public int getArchiveVersion() {
            return mArchiveVersion;
        }

        public long getBytesDownloadedBeforeResume() {
            return mBytesDownloadedBeforeResume;
        }

        public float getCurrentDownloadSpeed() {
            return mCurrentDownloadSpeed;
        }

        public long getExpectedTotalBytes() {
            return mExpectedTotalBytes;
        }

        public long getMetadataDownloadSize() {
            return mMetadataDownloadSize;
        }

        public int getMetadataVersion() {
            return mMetadataVersion;
        }

        public float getProcessingProgress() {
            return mProcessingProgress;
        }

        public State getState() {
            return mState;
        }

        public long getTotalBytesDownloaded() {
            return mTotalBytesDownloaded;
        }

        public boolean hasDownloadBegun() {
            return mHasDownloadBegun;
        }

        public boolean hasUnprocessedAdPages() {
            return mHasUnprocessedAdPages;
        }

        public boolean isDoneDownloading() {
            return mIsDoneDownloading;
        }

        public boolean isDoneExtracting() {
            return mIsDoneExtracting;
        }

        public boolean isDoneProcessing() {
            return mIsDoneProcessing;
        }

        public void setArchiveDownloadSize(long archiveDownloadSize) {
            mArchiveDownloadSize = archiveDownloadSize;
        }

        public void setArchiveVersion(int archiveVersion) {
            mArchiveVersion = archiveVersion;
        }

        public void setBytesDownloadedBeforeResume(long bytesDownloadedBeforeResume) {
            mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;
        }

        public void setCurrentDownloadSpeed(float currentDownloadSpeed) {
            mCurrentDownloadSpeed = currentDownloadSpeed;
        }

        public void setDoneDownloading(boolean isDoneDownloading) {
            mIsDoneDownloading = isDoneDownloading;
        }

        public void setDoneExtracting(boolean isDoneExtracting) {
            mIsDoneExtracting = isDoneExtracting;
        }

        public void setDoneProcessing(boolean isDoneProcessing) {
            mIsDoneProcessing = isDoneProcessing;
        }

        public void setExpectedTotalBytes(long expectedTotalBytes) {
            mExpectedTotalBytes = expectedTotalBytes;
        }

        public void setHasDownloadBegun(boolean hasDownloadBegun) {
            mHasDownloadBegun = hasDownloadBegun;
        }

        public void setHasUnprocessedAdPages(boolean hasUnprocessedAdPages) {
            mHasUnprocessedAdPages = hasUnprocessedAdPages;
        }

        public void setMandatoryPagesProcessed(boolean areMandatoryPagesProcessed) {
            mAreMandatoryPagesProcessed = areMandatoryPagesProcessed;
        }

        public void setMetadataDownloadSize(long metadataDownloadSize) {
            mMetadataDownloadSize = metadataDownloadSize;
        }

        public void setMetadataVersion(int metadataVersion) {
            mMetadataVersion = metadataVersion;
        }

        public void setProcessingProgress(float processingProgress) {
            mProcessingProgress = processingProgress;
        }

        public void setState(State state) {
            mState = state;
        }

        public void setTotalBytesDownloaded(long totalBytesDownloaded) {
            mTotalBytesDownloaded = totalBytesDownloaded;
        }

        @Override
        public String toString() {
            return "LoadState{" +
                    "mState=" + mState +
                    ", mMetadataVersion=" + mMetadataVersion +
                    ", mArchiveVersion=" + mArchiveVersion +
                    ", mIsDoneDownloading=" + mIsDoneDownloading +
                    ", mIsDoneExtracting=" + mIsDoneExtracting +
                    ", mIsDoneProcessing=" + mIsDoneProcessing +
                    ", mProcessingProgress=" + mProcessingProgress +
                    ", mHasDownloadBegun=" + mHasDownloadBegun +
                    ", mBytesDownloadedBeforeResume=" + mBytesDownloadedBeforeResume +
                    ", mTotalBytesDownloaded=" + mTotalBytesDownloaded +
                    ", mExpectedTotalBytes=" + mExpectedTotalBytes +
                    ", mArchiveDownloadSize=" + mArchiveDownloadSize +
                    ", mMetadataDownloadSize=" + mMetadataDownloadSize +
                    ", mAreMandatoryPagesProcessed=" + mAreMandatoryPagesProcessed +
                    ", mHasUnprocessedAdPages=" + mHasUnprocessedAdPages +
                    ", mCurrentDownloadSpeed=" + mCurrentDownloadSpeed +
                    '}';
        }

    }

    public interface LoadDelegate {

        /**
         * Receive new object implementing data processor.
         */
        DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean dataNeedsProcessing);

        /**
         * Called when libraryIssue has finished downloading.
         *
         * @param libraryIssue Object that stopped loading.
         */
        void libraryIssueDownloadCompleted(LibraryIssue libraryIssue);

        void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long downloadedBytes, long totalBytes);

        /**
         * Called when the issue has finished processing.
         *
         * @param libraryIssue Object that finished processing.
         */
        void libraryIssueFinishedProcessing(LibraryIssue libraryIssue);

        /**
         * Called when libraryIssue fails to load.
         *
         * @param libraryIssue Object that failed.
         * @param error Exception that received.
         */
        void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error);

        /**
         * Called when libraryIssue loads without error.
         *
         * @param libraryIssue Object that finished.
         */
        void libraryIssueLoadSucceeded(LibraryIssue libraryIssue);

        /**
         * Called when the load operation is cancelled.
         *
         * @param libraryIssue Object that was cancelled.
         */
        void libraryIssueLoadCancelled(LibraryIssue libraryIssue);

        /**
         * Called when it's possible to present the issue on screen. Call startPreparingForPresentation
         * to prepare presentation representation of issue from this.
         *
         * @param libraryIssue Object that finished downloading data and it's possible to present it.
         */
        void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue);

        /**
         * Called when archive download size is known
         *
         * @param libraryIssue Object that received download size
         * @param archiveDownloadSize Archive download size
         */
        void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue libraryIssue, long archiveDownloadSize);

        /**
         * Called when a response for the download has been received.
         *
         * @param libraryIssue Object that received the response
         * @param canResume If the download can be resumed
         * @param expectedTotalBytes Expected total bytes of the download
         */
        void libraryIssueReceivedResponse(LibraryIssue libraryIssue,
                                          boolean canResume,
                                          long expectedTotalBytes);

        /**
         * Called when load is continued after pause.
         *
         * @param libraryIssue Object that resumed.
         */
        void libraryIssueResumedDownload(LibraryIssue libraryIssue);

        /**
         * Called after load starts.
         *
         * @param libraryIssue Object that started load.
         */
        void libraryIssueStartedDownload(LibraryIssue libraryIssue);
    }

    public static final String IS_READY_FOR_PREPARATION_FILE_NAME = "readyToBePreparedForPresentation";

    public interface PreparationListener {

        /**
         * Called when an issue environment has been prepared.
         * @param libraryIssue Prepared issue environment.
         */
        void onLibraryIssuePrepared(LibraryIssue libraryIssue);

        /**
         * Called when an issue environment failed to be prepared.
         * @param libraryIssue Unprepared issue environment
         * @param error Exception that occurred.
         */
        void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception error);
    }

    /**
     * Id for the issue
     */
    String mIssueID;

    /**
     * Base path of the issue where everything (metadata, downloads, extracted contents, ...) is stored.
     */
    File mBasePath;

    private AdManager mAdManager;

    /**
     * Factory to create the IssueLoadContext
     */
    private Factory mFactory;

    /**
     * Executor service on which file actions are performed
     */
    Executor mFileSystemExecutor;

    /**
     * Has this object been invalidated ? (Can't be reused anymore)
     */
    volatile boolean mInvalidated;

    /**
     * Receiver of events during load
     */
    LoadDelegate mLoadDelegate;

    /**
     * State of issue loading that's visible publicly for consumers of this class
     */
    LoadState mExternalState;

    /**
     *  Internal state used only during loading a state.
     *  It is different than mExternalState so that canceling a loading op is easy.
     */
    LoadState mInternalState;

    /**
     * Issue that's been loaded.
     */
    Issue mIssue;

    /**
     * Handler on which callbacks to delegate/listener are handled
     */
    Handler mCallbackHandler;

    /**
     * The object used to load the issue
     */
    IssueLoadContext mLoadContext;

    /*
     * URL to ZIP archive accompanying metadata
     */
    private URL mArchiveURL;

    /*
     * Metadata URL for downloading metadata
     */
    private URL mMetadataURL;

    /*
     * Variant name
     */
    private String mVariantName;

    /**
     * Passed to the load context for both archive and metadata, and stored in the state file.
     */
    private boolean mDataNeedsProcessing;

    CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    private EditionsReaderConfiguration mEditionsReaderConfiguration;

    /*
     * Has preparation for presentation ended
     */
    private boolean mIsPreparedForPresentation;

    /**
     * Set by the first successful preparation and kept after that.
     */
    private IssueViewModel mIssueViewModel;

    /*
     * Pending preparation completion listeners
     */
    Set<PreparationListener> mPendingPreparationListeners;

    /**
     * Keys here must match those read by loadState. The file format version is written so that
     * loadState can reject a file of another format.
     */
    private JSONObject stateJSONRepresentation() throws JSONException {

        JSONObject rootObject = new JSONObject();

        rootObject.put("issueID", mIssueID);
        rootObject.put("archiveURL", mArchiveURL.toString());
        rootObject.put("metadataURL", mMetadataURL.toString());
        rootObject.put("variantName", mVariantName);
        rootObject.put("issueFileFormatVersion", Issue.CURRENT_FILE_FORMAT_VERSION);
        rootObject.put("dataNeedsProcessing", mDataNeedsProcessing);

        // CHECKSTYLE:OFF
        final int metadataVersion = mInternalState.getMetadataVersion();
        rootObject.put("metadataVersion", metadataVersion);

        final int archiveVersion = mInternalState.getArchiveVersion();
        rootObject.put("archiveVersion", archiveVersion);

        final long metadataDownloadSize = mInternalState.getMetadataDownloadSize();
        rootObject.put("metadataDownloadSize", metadataDownloadSize);

        final long archiveDownloadSize = mInternalState.getArchiveDownloadSize();
        rootObject.put("archiveDownloadSize", archiveDownloadSize);

        final boolean doneDownloading = mInternalState.isDoneDownloading();
        rootObject.put("isDoneDownloading", doneDownloading);

        final boolean doneExtracting = mInternalState.isDoneExtracting();
        rootObject.put("isDoneExtracting", doneExtracting);

        final boolean doneProcessing = mInternalState.isDoneProcessing();
        rootObject.put("isDoneProcessing", doneProcessing);

        final long expectedTotalBytes = mInternalState.getExpectedTotalBytes();
        rootObject.put("expectedTotalBytes", expectedTotalBytes);

        final boolean hasUnprocessedAdPages = mInternalState.hasUnprocessedAdPages();
        rootObject.put("hasUnprocessedAdPages", hasUnprocessedAdPages);
        // CHECKSTYLE:ON

        return rootObject;
    }

    /**
     * Constructs an object for libraryIssue on the disk.
     *
     * @param issueID        ID of the issue
     * @param basePath       Base path within which the downloads, unzips and other operations
     *                       of this issue take place
     * @param adManager      AdManager instance for operations on downloaded ads
     * @param factory        Factory instance used to instantiate other classes without specifying their exact type e.g. IssueLoadContext
     * @param fileSystemExecutor Executor to which file system operations (read/write, renaming, etc...) are put to
     */
    public LibraryIssue(String issueID, File basePath, AdManager adManager, Factory factory,
                        Executor fileSystemExecutor, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener,
                        EditionsReaderConfiguration editionsReaderConfiguration) {
        super();

        if (issueID == null) {
            throw new IllegalArgumentException("issueID must not be null");
        }

        if (basePath == null) {
            throw new IllegalArgumentException("basePath must not be null");
        }

        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }

        if (fileSystemExecutor == null) {
            throw new IllegalArgumentException("fileSystemExecutor must not be null");
        }

        // adManager, commonBitmapManagerInfoLoadListener and editionsReaderConfiguration are not
        // checked. Uses of the first two check for null.
        mIssueID = issueID;
        mAdManager = adManager;
        mFactory = factory;
        mBasePath = basePath;
        mFileSystemExecutor = fileSystemExecutor;

        mExternalState = new LoadState();
        mExternalState.setState(LoadState.State.INITIALIZED);
        // -1 marks the speed as unknown.
        mExternalState.setCurrentDownloadSpeed(-1.0f);

        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
        mEditionsReaderConfiguration = editionsReaderConfiguration;
    }

    /**
     * Starts downloading the issue data. This is an asynchronous operation, so the
     * LoadDelegate functions are used to receive an event when downloading is done or
     * loading fails.
     * <p>
     * If error occurs, the operation can be continued by calling continueDownload()
     *
     * @param archiveURL           Location of the issue archive
     * @param metadataURL          Location of the metadata file
     * @param archiveVersion       Version of the archive
     * @param metadataVersion      Version of the metadata
     * @param variantName          Name of the variant
     * @param dataNeedsProcessing  If the downloaded data needs processing
     */
    public void startDownload(URL archiveURL, URL metadataURL,
                              int archiveVersion, int metadataVersion,
                              String variantName, boolean dataNeedsProcessing) {

        // Logged and ignored here, whereas continueProcessing throws for an invalidated object.
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mExternalState == null) {
            Log.error("External state is null.");
            return;
        }

        // This throws if a load is already under way (state not INITIALIZED, or a context still
        // set), if a URL or the variant is null, or if a version is below its minimum. The fields
        // below are assigned only after it passes.
        validateValuesNeededForDownload(archiveURL, metadataURL, archiveVersion, metadataVersion, variantName);
        // Delegate callbacks and preparation results are delivered on the looper of the thread
        // that starts the load.
        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();

        /* Start from start => parameters can be set */
        mArchiveURL = archiveURL;
        mMetadataURL = metadataURL;

        mVariantName = variantName;
        mDataNeedsProcessing = dataNeedsProcessing;

        mExternalState.setState(LoadState.State.DOWNLOADING);
        mExternalState.setArchiveVersion(archiveVersion);
        mExternalState.setMetadataVersion(metadataVersion);
        // -1 marks both sizes unknown until the loader reports them.
        mExternalState.setArchiveDownloadSize(-1);
        mExternalState.setMetadataDownloadSize(-1);

        // The loader works on a copy, while the external state keeps what consumers see. cancel
        // can then drop the copy without touching the external state.
        mInternalState = (LoadState) mExternalState.clone();

        // A null context from the factory is reported through postLoadFailed, not thrown.
        if (createLoadContext()) {
            mLoadContext.startDownload();
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Continue downloading a paused load operation.
     * <p>
     * This is an asynchronous operation, so the LoadDelegate functions are used
     * to receive an event when downloading is done or loading fails.
     */
    public void continueDownload() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mExternalState == null) {
            Log.error("External state is null.");
            return;
        }

        // This reuses the URLs and versions stored by startDownload or loadMetadata. On a fresh
        // object the URLs are null and this throws.
        validateValuesNeededForDownload(mArchiveURL, mMetadataURL, mExternalState.getArchiveVersion(), mExternalState.getMetadataVersion(), mVariantName);
        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();

        mExternalState.setState(LoadState.State.DOWNLOADING);

        mInternalState = (LoadState) mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.continueDownload();
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Continue processing a paused/upgraded processing operation.
     * <p>
     * This is an asynchronous operation, so the LoadDelegate functions are used
     * to receive an event when processing is done.
     */
    public void continueProcessing() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }

        if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }

        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }

        if (mArchiveURL == null) {
            throw new IllegalStateException("archiveURL is null");
        }

        if (mMetadataURL == null) {
            throw new IllegalStateException("metadataURL is null");
        }

        if (mVariantName == null) {
            throw new IllegalStateException("Variant name is null");
        }

        // Only the download has to be finished here; extraction is not checked.
        if (!mExternalState.isDoneDownloading()) {
            throw new IllegalStateException("Download isn't done yet.");
        }

        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();

        mExternalState.setState(LoadState.State.PROCESSING);

        mInternalState = (LoadState) mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.continueProcessing();
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /*
     * Base path
     */
    public File getBasePath() {
        return mBasePath;
    }

    public CommonBitmapManagerInfoLoadListener getCommonBitmapManagerInfoLoadListener() {
        return mCommonBitmapManagerInfoLoadListener;
    }


    /**
     * Used for retrieving the current state of loading this issue.
     * @return Current state of load.
     *
     */
    public LoadState getLoadState() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        // Returns the live object, not a copy, so callers see later changes.
        return mExternalState;
    }

    /**
     * Marks this object invalidated. Once this object has been invalidated,
     * nothing can be done with it.
     */
    public void invalidate () {

        // A second call does nothing.
        if (mInvalidated) {
            return;
        }

        mInvalidated = true;
        mBasePath = null;
        mAdManager = null;
        mFactory = null;
        mLoadDelegate = null;

        if (mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }

        // After this, public methods return early on mInvalidated before touching the external
        // state, and getLoadState returns null.
        mExternalState = null;

        // These two are cleared as a task on the file executor rather than immediately. The
        // clearing is then ordered with other file-system work sent there; stateJSONRepresentation
        // reads both.
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {

                mIssueID = null;
                mInternalState = null;
            }
        });
    }

    public boolean isDownloadContinuable() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        final boolean isLoading = isLoading();
        // True when download or extraction is still unfinished.
        final boolean isDoneDownloadingAndExtracting = !mExternalState.isDoneDownloading() || !mExternalState.isDoneExtracting();
        // A metadata version above zero together with both URLs means a download was started
        // earlier or state was loaded from disk.
        final boolean hasMetadataInfo = mExternalState.getMetadataVersion() > 0 && mArchiveURL != null && mMetadataURL != null;

        return !isLoading &&
                isDoneDownloadingAndExtracting &&
                hasMetadataInfo;
    }

    public boolean isDownloadStartable() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        final boolean isLoading = isLoading();
        final boolean isDoneDownloading = mExternalState.isDoneDownloading();
        final boolean isDoneExtracting = mExternalState.isDoneExtracting();
        // Only a fresh object has version 0 and no URLs, so after loadMetadata or startDownload
        // this is false.
        final boolean isEverythingSetToBlank = mExternalState.getMetadataVersion() == 0 &&
                mArchiveURL == null &&
                mMetadataURL == null;
        final boolean hasDownloadStarted = mExternalState.hasDownloadBegun();

        return !isLoading &&
                !isDoneDownloading &&
                !isDoneExtracting &&
                isEverythingSetToBlank &&
                !hasDownloadStarted;
    }

    /**
     * If issue is currently loading its data from network or unzip/processing.
     *
     * @return true if issue load is in progress, otherwise false
     */
    public boolean isLoading() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        // INVALID and INITIALIZED both count as idle.
        return mExternalState.getState() != LoadState.State.INITIALIZED &&
                mExternalState.getState() != LoadState.State.INVALID;
    }

    /**
     * If the issue has been prepared for presentation without errors.
     *
     * @return true if issue is prepared for presentation, otherwise false
     */
    public boolean isPreparedForPresentation() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        return mIsPreparedForPresentation && mIssue != null && mIssueViewModel != null;
    }


    public boolean isProcessingContinuable() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        final boolean isLoading = isLoading();
        final boolean isDoneDownloading = mExternalState.isDoneDownloading();
        final boolean isDoneExtracting = mExternalState.isDoneExtracting();
        // True when processing is unfinished or ad pages were left unprocessed.
        final boolean isDoneProcessingOrHasUnprocessedAds = !mExternalState.isDoneProcessing() || mExternalState.hasUnprocessedAdPages();
        final boolean hasMetadataInfo = mExternalState.getMetadataVersion() > 0 && mArchiveURL != null && mMetadataURL != null;

        return !isLoading &&
                isDoneDownloading &&
                isDoneExtracting &&
                isDoneProcessingOrHasUnprocessedAds &&
                hasMetadataInfo;
    }

    public boolean isReadyToBePreparedForPresentation() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        // This is null until the archive version is above zero, so a fresh object is never ready.
        boolean isReadyToBePreprocessedForPresentation = getExtractionDirectory() != null;

        // Reading may start early, during PROCESSING, once the mandatory pages are done.
        isReadyToBePreprocessedForPresentation = isReadyToBePreprocessedForPresentation &&
                ((mExternalState.getState() == LoadState.State.PROCESSING && mExternalState.areMandatoryPagesProcessed()) ||
                mExternalState.getState() == LoadState.State.PROCESSED);

        return isReadyToBePreprocessedForPresentation;
    }

    /**
     * Helper function for deriving the load state from the done flags.
     */
    static void updateStateAfterEvent(LoadState state) {

        // Order matters. The first branch needs all three flags. The second catches any finished
        // download whose processing is still pending, even before extraction is marked done.
        if (state.isDoneDownloading() && state.isDoneExtracting() && state.isDoneProcessing()) {
            state.setState(LoadState.State.PROCESSED);

        } else if (state.isDoneDownloading() && !state.isDoneProcessing()) {
            state.setState(LoadState.State.PROCESSING);

        } else if (state.isDoneDownloading() && state.isDoneExtracting()) {
            state.setState(LoadState.State.INITIALIZED);

        } else {
            // Anything else ends up here: an unfinished download, or a finished download that is
            // marked processed but not extracted.
            state.setState(LoadState.State.DOWNLOADING);
        }
    }

    /**
     * Validates the parameters needed for a beginning load.
     */
    private void validateValuesNeededForDownload(URL archiveURL, URL metadataURL,
                                                 int archiveVersion, int metadataVersion,
                                                 String variantName) {

        if (mExternalState == null || mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }

        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }

        if (archiveURL == null) {
            throw new IllegalArgumentException("archiveURL is null");
        }

        if (metadataURL == null) {
            throw new IllegalArgumentException("metadataURL is null");
        }

        if (archiveVersion < Issue.ARCHIVE_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Archive version must be more than minimum archive version");
        }

        if (metadataVersion < Issue.METADATA_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Metadata version must be more than minimum metadata version");
        }

        if (variantName == null) {
            throw new IllegalArgumentException("Variant name is null");
        }
    }

    /**
     * Loads the state file from basePath folder.
     * @return null is metadata load was OK, or an exception describing error.
     *
     */
    public Exception loadMetadata() {

        Exception error = null;

        String readStateString;
        try {
            File stateFile = getStateFile();
            FileInputStream fis = new FileInputStream(stateFile);
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();

            readStateString = new String(buffer);
            JSONObject stateJSONObject = new JSONObject(readStateString);
            // loadState throws on a file format version mismatch, a missing key or a version below
            // its minimum. Any such exception is returned as the result, not thrown.
            loadState(stateJSONObject);

        } catch (Exception e) {
            Log.error("loadMetadata failed", e);
            return new Exception(e);
        }

        File issueJson = getIssueJSONFile();

        boolean issueExists = issueJson.exists();

        /* Check if issue json missing, but state is processed => error */
        if (!issueExists && mExternalState.getState() == LoadState.State.PROCESSED) {
            return new Exception("Issue json missing");
        }

        if (issueExists) {
            try {
                // Parsed only to check that the file is readable. The result is discarded, and the
                // issue is loaded again during preparation.
                Issue.loadIssue(issueJson);
            } catch (Exception e) {
                Log.error("loadMetadata failed", e);
                error = new Exception(e);
                return error;
            }
        }

        // Running states are not restored, so a reloaded issue is either PROCESSED or INITIALIZED
        // and the continue methods can pick it up.
        if (mExternalState.isDoneDownloading()
                && mExternalState.isDoneExtracting()
                && mExternalState.isDoneProcessing()) {
            mExternalState.setState(LoadState.State.PROCESSED);
        }
        else {
            mExternalState.setState(LoadState.State.INITIALIZED);
        }

        // Processing comes after the download, so this pairing is rejected as an invalid state
        // file.
        if (mExternalState.isDoneProcessing() && !mExternalState.isDoneDownloading()) {
            error = new Exception("Invalid state");
            return error;
        }

        // The downloaded archive is no longer needed once both download and extraction are done.
        checkForDeletingDownloadedArchiveFromState(mExternalState);

        return error;
    }

    /**
     * Set a delegate for receiving callbacks from the object
     * @param delegate A delegate implementing the callbacks
     */
    public void setLoadDelegate(LoadDelegate delegate) {
        // May be null, because every post method checks before calling it.
        mLoadDelegate = delegate;
    }

    /**
     * Deletes the ad container of this issue before the issue is removed.
     */
    public void willBeDeleted() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        // The constructor does not check the ad manager, and invalidate clears it, so it may be
        // null here.
        if (mAdManager != null) {
            mAdManager.deleteContainer(getAdsContainerPath());
        }
    }

    /**
     * Create an intent allowing launching the Android Activity that presents
     * the issue to the user.
     *
     * @param packageContext Context for constructing the Intent.
     * @return Constructed Intent, or null if error occurred.
     */
    public Intent intentForReadingActivity(Context packageContext, AnalyticsListener listener) {
        return intentForReadingActivity(packageContext, listener, null);
    }

    public Intent intentForReadingActivity(Context packageContext, AnalyticsListener listener, String errorMessage) {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        // Throws rather than returning null when not prepared, so callers check
        // isPreparedForPresentation first.
        if (!isPreparedForPresentation()) {
            throw new IllegalStateException("LibraryIssue isn't prepared for presentation");
        }

        IssueViewModel issueViewModel = mIssueViewModel;

        if (issueViewModel == null) {
            Log.error("No IssueViewModel!");
            return null;
        }

        /* Associate presentation information for the presentation, and get an ID for it. */
        Maggio.IssuePresentationInfo presentationInfo = new Maggio.IssuePresentationInfo(issueViewModel);

        if(listener != null) {
            presentationInfo.addAnalyticsListener(listener);
        }

        // The view model is registered with the shared Maggio instance, and only its identifier is
        // put in the Intent extras.
        Maggio sharedMaggioInstance = Maggio.getInstance();
        String presentationIdentifier = sharedMaggioInstance.insertNewPresentationInfo(presentationInfo);

        Intent intent;
        // The configuration decides which reader activity opens the issue.
        if(mEditionsReaderConfiguration.getUseEditionsReader()) {
            intent = new Intent(packageContext, EditionsReaderActivity.class);
        } else {
            intent = new Intent(packageContext, IssueReadingActivity.class);
        }

        intent.putExtra("MaggioReaderIssuePresentationIdentifier", presentationIdentifier);
        intent.putExtra("errorMessage", errorMessage);
        intent.putExtra("enable_crosswords", mEditionsReaderConfiguration.getCrosswordsConfig().getEnabled());

        return intent;
    }

    /**
     * Starts preparing issue for presentation on screen in a background thread
     * Notifies on the calling looper either on load success/failure
     *
     * Also @see {@link #isPreparedForPresentation()}
     *
     * @param listener Completion listener. Runs on the looper by which the method was called
     */
    public void startPreparingForPresentation(final PreparationListener listener) {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        // A null listener throws even though other misuse is only logged.
        if(listener == null) {
            throw new IllegalArgumentException("PreparationListener must not be null");
        }

        if(!isReadyToBePreparedForPresentation()) {
            throw new IllegalStateException("While issue is being loaded, this method must be called after libraryIssueReadyForPresentationPreparation() has been called");
        }

        if (mCallbackHandler == null) {
            mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        }

        /* If empty, start it */
        boolean preparationStarted = mPendingPreparationListeners != null;

        /* Add listener */
        if (mPendingPreparationListeners == null) {
            // A HashSet, so adding the same listener twice still yields one callback.
            mPendingPreparationListeners = new HashSet<>();
        }

        mPendingPreparationListeners.add(listener);

        /* Preparation already started */
        if (preparationStarted) {
            return;
        }

        /* Check if preparation has ended already */
        if(isPreparedForPresentation()) {
            final Issue issue = mIssue;
            if(issue == null) {
                throw new IllegalStateException("Is prepared, but still doesn't have issue");
            }
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {

                    onPreparationEnded(issue, null, true);
                }
            });
        } else {
            startPreparingIssue();
        }
    }

    private void startPreparingIssue() {

        // Captured on the calling thread so the background task does not read mIssue itself. The
        // issue is loaded from disk only when none is held yet.
        final Issue existingIssue = mIssue;

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {

                Issue issue = existingIssue;
                Exception error = null;

                if(issue == null) {

                    try {
                        issue = Issue.loadIssue(getIssueJSONFile());
                        // The issue is pointed at the extraction directory and the ads directory
                        // under the base path.
                        issue.setIssueBasePath(getExtractionDirectory());
                        issue.setAdsContainerPath(getAdsContainerPath());

                        if(issue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                        }

                    } catch (Exception e) {
                        error = new Exception(e);
                        Log.error("Reading existing issue failed", e);
                    }
                }

                final Issue finalIssue = issue;
                final Exception finalError = error;

                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        continuePreparation(finalIssue,  existingIssue,  finalError);
                    }
                });
            }
        });
    }

    /**
     * Runs on the callback handler. A null issue has no ads to check, so a failed load goes
     * straight to onPreparationEnded with its error.
     */
    private void continuePreparation(Issue issue, Issue existingIssue, Exception error) {

        /* If any ad missing and we are already in processed state, but we have ads to download */
        if (isAnyAdMissing(issue)
                && mExternalState.getState() == LoadState.State.PROCESSED) {
            // continueProcessing accepts only INITIALIZED, so the PROCESSED state is reset first.
            // The pending listeners stay registered, and this branch does not notify them.
            mExternalState.setState(LoadState.State.INITIALIZED);
            continueProcessing();
        }
        else {
            onPreparationEnded(issue, error, existingIssue != null);
        }
    }

    private boolean createLoadContext() {

        // invalidate clears both.
        if (mIssueID == null) {
            throw new IllegalStateException("IssueID must be set");
        }

        if (mBasePath == null) {
            throw new IllegalStateException("BasePath must be set");
        }

        // The same flag is passed for both the archive and the metadata.
        final boolean doUnprocessed = mDataNeedsProcessing;

        // Both file names carry the metadata version. For example, version 3 gives metadata-3.xml
        // and partial_issue-3.json in the base path.
        mLoadContext = mFactory.createIssueLoadContext(mIssueID,
                mArchiveURL,
                mExternalState.getArchiveDownloadSize(),
                getLoadState().getArchiveVersion(),
                doUnprocessed,
                mMetadataURL,
                mExternalState.getMetadataDownloadSize(),
                getLoadState().getMetadataVersion(),
                doUnprocessed,
                new File(mBasePath, "metadata-" + mExternalState.getMetadataVersion() + ".xml"),
                new File(mBasePath, "partial_issue-" + mExternalState.getMetadataVersion() + ".json"),
                getDownloadPath(),
                getExtractionDirectory(),
                getAdsContainerPath(),
                mCommonBitmapManagerInfoLoadListener);

        if(mLoadContext == null) {
            return false;
        }

        mLoadContext.setListener(new LibraryIssueClosure5(this));

        return true;
    }

    /*
     * Ad container path
     */
    private File getAdsContainerPath() {
        return new File(mBasePath, "ads");
    }

    /*
     * Download path
     */
    private File getDownloadPath() {
        return new File(mBasePath, "download");
    }

    /**
     * Extraction path
     *
     * @return File to directory, or null if it can't be generated
     */
    private File getExtractionDirectory() {

        /* Check parameters */
        if (mBasePath != null && mExternalState.getArchiveVersion() > 0) {
            // For example, archive version 7 gives contents-7. The version is 0 until a download
            // starts or state is loaded.
            return new File(mBasePath, "contents-" + mExternalState.getArchiveVersion());
        }

        return null;
    }

    /**
     * Path to issue json file where processed issue will be located
     * @return IssueJSONFile path where processed issue will be located
     */
    final File getIssueJSONFile() {
        // For example, metadata version 3 gives issue-3.json, so each metadata version has its own
        // processed issue file.
        return new File(mBasePath, "issue-" + mExternalState.getMetadataVersion() + ".json");
    }

    /*
     * State file
     */
    private File getStateFile() {
        return new File(mBasePath, "state.json");
    }

    /**
     * Helper function for deleting the downloaded archive once it has been downloaded and extracted.
     * @param state LoadState to be checked for states.
     */
    final void checkForDeletingDownloadedArchiveFromState(LoadState state) {

        if(state.isDoneDownloading() && state.isDoneExtracting()) {
            File downloadPath = getDownloadPath();
            Log.info("Deleting download path '" + downloadPath + "'.");
            Helpers.deleteDirectory(downloadPath);
        }
    }

    /**
     * Cancels the operation that's currently in progress.
     */
    public void cancel() {

        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        // Nothing is running in these states, so there is nothing to cancel and the state is left
        // unchanged.
        if (mExternalState.getState() == LoadState.State.INITIALIZED ||
                mExternalState.getState() == LoadState.State.PROCESSED) {
            return;
        }

        // The context must be cleared, since validateValuesNeededForDownload and
        // continueProcessing refuse to run while it is set.
        if (mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }

        // Pending preparation listeners are dropped without any callback, because
        // onPreparationEnded returns early once the set is null.
        mIsPreparedForPresentation = false;
        mPendingPreparationListeners = null;

        final LoadState internalState = mInternalState;
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {

                /* Clear the internal state only if it hasn't been replaced meanwhile. */
                if (mInternalState == internalState) {
                    mInternalState = null;
                }
            }
        });
        // INITIALIZED is the only state from which startDownload and the continue methods proceed.
        mExternalState.setState(LoadState.State.INITIALIZED);
    }

    /**
     * Stores the state to the basePath folder.
     *
     */
    final void saveState() {

        try {
            // This serializes mInternalState, the loader's working copy, not the external state.
            // Any exception, including one from a cleared internal state, is caught and only
            // logged, so callers are not told.
            String stateJSONRepresentation = stateJSONRepresentation().toString();

            // a file will be rename after writing the new information.
            // if the app gets killed during the writing this will prevent
            // the state file from being corrupted.
            AtomicFile atomicFile = new AtomicFile(getStateFile());
            FileOutputStream fos = atomicFile.startWrite();
            fos.write(stateJSONRepresentation.getBytes());
            atomicFile.finishWrite(fos);
        } catch (Exception e) {
            Log.error("Saving state failed", e);
        }
    }

    private void loadState(JSONObject rootObject)
            throws JSONException, MalformedURLException {

        /* Invalid fileFormatVersion */
        if (rootObject.getInt("issueFileFormatVersion") !=
                Issue.CURRENT_FILE_FORMAT_VERSION) {
            throw new IllegalArgumentException("Wrong issue file format version");
        }

        /* Set members */
        mIssueID = rootObject.getString("issueID");
        mArchiveURL = new URL(rootObject.getString("archiveURL"));
        mMetadataURL = new URL(rootObject.getString("metadataURL"));
        mVariantName = rootObject.getString("variantName");

        mDataNeedsProcessing = rootObject.getBoolean("dataNeedsProcessing");

        // CHECKSTYLE:OFF
        mExternalState.setMetadataVersion(rootObject.getInt("metadataVersion"));
        mExternalState.setArchiveVersion(rootObject.getInt("archiveVersion"));
        mExternalState.setMetadataDownloadSize(rootObject.getLong("metadataDownloadSize"));
        mExternalState.setArchiveDownloadSize(rootObject.getLong("archiveDownloadSize"));
        mExternalState.setDoneDownloading(rootObject.getBoolean("isDoneDownloading"));
        mExternalState.setDoneExtracting(rootObject.getBoolean("isDoneExtracting"));
        mExternalState.setDoneProcessing(rootObject.getBoolean("isDoneProcessing"));
        mExternalState.setExpectedTotalBytes(rootObject.getInt("expectedTotalBytes"));
        mExternalState.setHasUnprocessedAdPages(rootObject.getBoolean("hasUnprocessedAdPages"));

        /* Check invalid state */
        if (mIssueID == null
                || mVariantName == null
                || mExternalState.getMetadataVersion() < Issue.METADATA_VERSION_MINIMUM
                || mExternalState.getArchiveVersion() < Issue.ARCHIVE_VERSION_MINIMUM) {


            Log.error("Invalid state JSON '" + rootObject + "'.");
            throw new IllegalArgumentException("Invalid state JSON is missing/has invalid params");
        }
        // CHECKSTYLE:ON
    }

    /**
     * Called when preparing an issue environment has ended.
     * @param issue Issue to be prepared.
     * @param error Exception that occurred.
     * @param hadExistingIssue If issue was already given.
     */
    final void onPreparationEnded(Issue issue, Exception error, boolean hadExistingIssue) {

        // This is reached through mCallbackHandler, so preparation has to be started from a thread
        // running the main looper.
        Assertions.assertMainThread();

        /* Nothing to notify if preparation was cancelled */
        if(mPendingPreparationListeners == null) {
            return;
        }

        // This is set even when preparation failed. isPreparedForPresentation also requires mIssue
        // and mIssueViewModel, so a failure still reads as not prepared.
        mIsPreparedForPresentation = true;

        // An issue already held in memory is kept, and a differently loaded one is discarded with
        // a warning.
        if (mIssue == null) {

            if (hadExistingIssue) {
                Log.warn("Issue was cleared behind our back.");
            }

            mIssue = issue;

        } else if (mIssue != issue) {
            Log.warn("Issue changed behind our back.");
        }

        Issue localIssue = mIssue;
        if (localIssue == null) {
            postLibraryIssuePrepared(null, error);
            return;
        }

        if (localIssue.isNativeRenderVariant()){

            /* Load presentation info */
            if (mCommonBitmapManagerInfoLoadListener != null) {
                mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
            }
        }

        IssueViewModel issueViewModel = new IssueViewModel(mIssue);

        String slotName = mIssue.getAdSlotName();

        // With a slot name and dynamic ads off, listeners are told only after SlotAdProcessor
        // calls back.
        if (slotName != null && !mEditionsReaderConfiguration.getUseDynamicAds()) {
            SlotAdProcessor.processAdSlot(mAdManager, issueViewModel,() -> postLibraryIssuePrepared(issueViewModel,  error));
        } else {
            postLibraryIssuePrepared(issueViewModel,  error);
        }
    }


    /**
     * Called when the download has completed.
     */
    final void postDownloadCompleted() {

        // Callbacks may still arrive after invalidate; they are dropped then.
        if (mInvalidated) {
            return;
        }

        Log.info("Download complete.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueDownloadCompleted(this);
        }
    }

    final void postDownloadProgressed(long totalBytesDownloaded, long expectedTotalBytes) {

        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueDownloadProgressed(this, totalBytesDownloaded, expectedTotalBytes);
        }
    }

    final void postDownloadReceivedRequiredArchiveDownloadSize(long archiveDownloadSize) {

        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReceivedRequiredArchiveDownloadSize(this, archiveDownloadSize);
        }
    }

    final void postDownloadReceivedResponse(boolean canResume, long expectedTotalBytes) {

        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReceivedResponse(this, canResume, expectedTotalBytes);
        }
    }

    /**
     * Called when it is possible to present the issue on screen.
     */
    final void postIssueReadyForPreparation() {

        if (mInvalidated) {
            return;
        }

        // Only logged; the delegate is still called.
        if (!isReadyToBePreparedForPresentation()) {
            Log.error("Posting libraryIssueReadyForPresentationPreparation when not actually ready.");
        }

        Log.info("Issue ready for presentation.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReadyForPresentationPreparation(this);
        }
    }

    private void postLibraryIssuePrepared(IssueViewModel viewModel, Exception error) {

        // The first stored view model wins. A later one is dropped and listeners are told about
        // the stored one. A null view model with none stored sends every listener the failure
        // callback with the given error.
        if(viewModel != null && mIssueViewModel == null) {
            mIssueViewModel = viewModel;
        } else if(mIssueViewModel != null) {
            Log.warn("Issue is already prepared");
            viewModel = mIssueViewModel;
        }

        // The set is detached before the loop. A listener that calls startPreparingForPresentation
        // again then starts a new set instead of changing the one being iterated.
        Set<PreparationListener> tempListeners = mPendingPreparationListeners;
        mPendingPreparationListeners = null;

        if (tempListeners != null) {
            for (PreparationListener listener : tempListeners) {
                if(viewModel != null) {
                    listener.onLibraryIssuePrepared(this);
                } else {
                    listener.onLibraryIssuePreparationFailed(this, error);
                }
            }
        }
    }

    /**
     * Called when loading ends early due to cancelling.
     */
    final void postLoadCancelled() {

        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadCancelled(this);
        }
    }

    /**
     * Called when issue load fails.
     *
     * @param error Error that caused failure
     */
    final void postLoadFailed(Exception error) {

        if (mInvalidated) {
            return;
        }

        Log.error("Issue load failed with error '" + error + "'.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadFailed(this, error);
        }
    }

    /**
     * Called when issue has loaded successfully.
     */
    final void postLoadSucceeded() {

        if (mInvalidated) {
            return;
        }

        Log.info("Issue load succeeded.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadSucceeded(this);
        }
    }

    final void postProcessingCompleted() {

        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueFinishedProcessing(this);
        }
    }

    final void postResumedDownload() {

        if (mInvalidated) {
            return;
        }

        Log.info("Issue download resumed.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueResumedDownload(this);
        }
    }

    /**
     * Called when the download starts.
     */
    final void postStartedDownload() {

        if (mInvalidated) {
            return;
        }

        Log.info("Issue download began.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueStartedDownload(this);
        }
    }

    /**
     * Helper method to check if any ad of the issue is missing on disk.
     */
    private boolean isAnyAdMissing(Issue issue) {
        // One missing ad is enough. A null issue counts as having none missing.
        if (issue != null) {
            ArrayList<String> adIdentifiers = issue.getAdIdentifiers();
            File adsContainer = getAdsContainerPath();
            for (String adIdentifier : adIdentifiers) {
                if (!mAdManager.hasLoadedAd(adIdentifier, adsContainer)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "LibraryIssue{" +
                "mIssueID='" + mIssueID + '\'' +
                ", mBasePath=" + mBasePath +
                ", mAdManager=" + mAdManager +
                ", mFactory=" + mFactory +
                ", mFileSystemExecutor=" + mFileSystemExecutor +
                ", mInvalidated=" + mInvalidated +
                ", mLoadDelegate=" + mLoadDelegate +
                ", mExternalState=" + mExternalState +
                ", mInternalState=" + mInternalState +
                ", mIssue=" + mIssue +
                ", mCallbackHandler=" + mCallbackHandler +
                ", mLoadContext=" + mLoadContext +
                ", mArchiveURL=" + mArchiveURL +
                ", mMetadataURL=" + mMetadataURL +
                ", mVariantName='" + mVariantName + '\'' +
                ", mDataNeedsProcessing=" + mDataNeedsProcessing +
                ", mIsPreparedForPresentation=" + mIsPreparedForPresentation +
                ", mPendingPreparationListeners=" + mPendingPreparationListeners +
                '}';
    }
}

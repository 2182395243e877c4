/*
 * Loads one issue by downloading its metadata and an archive file, extracting the archive while it
 * is still arriving, and feeding each extracted file to an IssueProcessor, which also fetches ads
 * and builds the Issue. A Listener receives progress and results. Callbacks from the download,
 * extractor and processor set shared flags (metadata, archive, ads, extraction, processing). The
 * check methods read those flags to decide when to report download complete, ready to open, and
 * success. A caller sets a listener, then calls startDownload, continueDownload or
 * continueProcessing while the state is INITIALIZED. Failure, cancel and success all go through
 * clearState, which cancels and drops every worker.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IssueLoadContext {
    //region SubTypes

    public enum State {
        INVALID,
        INITIALIZED,        // After construction or clearState() and before downloading.
        DOWNLOADING,        // startDownload() and continueDownload().
        PROCESSING,         // Download has finished.
        PROCESSED,          // After IssueProcessor.Listener.onIssueProcessorSuccess() call.
    }

    //endregion

    //region Initialization

    private RuleEngine mRuleEngine;
    private AdManager mAdManager;
    String mIssueID;
    private URL mArchiveURL;
    /**
     * Expected archive size in bytes; zero or negative means unknown. It is filled in later from
     * the server's content length or the required length when those arrive.
     */
    private long mArchiveDownloadSize;
    int mArchiveVersion;
    /**
     * When false, extraction runs with a null DataProcessor and the listener is never asked for
     * one.
     */
    private boolean mArchiveDataNeedsProcessing;

    private URL mMetadataURL;
    private long mMetadataDownloadSize;
    int mMetadataVersion;
    boolean mMetadataNeedsProcessing;
    File mMetadataXMLPath;
    File mPartialIssueJSONPath;
    private File mDownloadDestinationDirectory;
    private File mExtractionDirectory;  // All package files will be unpacked together into this directory
    File mAdsContainerDir;
    private IUrlDownloadQueue mUrlDownloadQueue;
    /**
     * Handed to IssueDownload for its file writes.
     */
    Executor mFileSystemExecutor;

    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    /**
     * Drives cancel(), isDownloading() and the entry-point assertions; see the enum comments for
     * when each value is set.
     */
    private State mState;
    private Executor mInternalExecutor;
    /**
     * The four worker references are non-null only while that stage is live.
     * startOrContinueDownload refuses to begin while any of them remains, and clearState cancels
     * and nulls all four.
     */
    MetadataDownload mMetadataDownload;
    IssueDownload mIssueDownload;
    private ArchiveExtractor mArchiveExtractor;
    IssueProcessor mIssueProcessor;

    /**
     * Once set, download callbacks return early and failures are ignored. Each entry point clears
     * it again.
     */
    boolean mCancelled;
    /**
     * Set either early by onIssueReadyToBeOpened or by onIssueProcessorSuccess. The ready-to-open
     * check needs it to be non-null.
     */
    private Issue mProcessedIssue;

    /**
     * Bound to the main looper so failedWithError can move error handling onto the main thread.
     */
    Handler mMainThreadHandler;
    /**
     * Single-thread executor given to MetadataDownload.
     */
    Executor mBackgroundExecutor; 
    Listener mListener;
    Issue mMetadataIssue;

    /**
     * Stores all inputs and starts in INITIALIZED with new executors and a main-looper handler.
     * The ads and download directories are created if missing, and an IllegalStateException is
     * thrown if mkdirs fails. The listener is not set here, so setListener must be called before
     * any start method.
     */
    public IssueLoadContext( final RuleEngine ruleEngine,
                             final AdManager adManager,
                             final String issueID,
                             final URL archiveURL,
                             final long archiveDownloadSize,
                             final int archiveVersion,
                             final boolean archiveDataNeedsProcessing,
                             final URL metadataURL,
                             final long metadataDownloadSize,
                             final int metadataVersion,
                             final boolean metadataNeedsProcessing,
                             final File metadataXMLPath,
                             final File partialIssueJSONPath,
                             final File downloadDestinationDirectory,
                             final File extractionDirectory,
                             final File adsContainerDir,
                             final IUrlDownloadQueue urlDownloadQueue,
                             final Executor fileSystemExecutor,
                             final CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mIssueID = issueID;

        mArchiveURL = archiveURL;
        mArchiveDownloadSize = archiveDownloadSize;
        mArchiveVersion = archiveVersion;
        mArchiveDataNeedsProcessing = archiveDataNeedsProcessing;

        mMetadataURL = metadataURL;
        mMetadataDownloadSize = metadataDownloadSize;
        mMetadataVersion = metadataVersion;
        mMetadataNeedsProcessing = metadataNeedsProcessing;

        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mDownloadDestinationDirectory = downloadDestinationDirectory;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDir;

        mUrlDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;

        // Init
        mState = State.INITIALIZED;
        mInternalExecutor = Executors.newSingleThreadExecutor();
        mBackgroundExecutor = Executors.newSingleThreadExecutor();
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        if (!mAdsContainerDir.exists()) {
            if (!mAdsContainerDir.mkdirs()) {
                throw new IllegalStateException("unable to create ads container directory: " + mAdsContainerDir);
            }
        }
        if (!mDownloadDestinationDirectory.exists()) {
            if (!mDownloadDestinationDirectory.mkdirs()) {
                throw new IllegalStateException("unable to create download directory: " + mDownloadDestinationDirectory);
            }
        }

        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    //endregion

    //region Interface

    private boolean mHasNotifiedOfIssueReadyToBeOpened;
    boolean mMetadataDownloaded;
    boolean mArchiveDownloaded;
    boolean mAdsDownloaded;
    boolean mPackageExtracted;
    boolean mIssueProcessed;

    /**
     * Success needs all five stage flags set and the issue download, metadata download and
     * processor references released. The archive extractor is not part of the test. It is called
     * after each of archive success, ad finish and processing success, so whichever of these
     * arrives last passes the test.
     */
    private void checkDidSucceed() {
        if (!mArchiveDownloaded ||
            !mMetadataDownloaded ||
            !mAdsDownloaded ||
            !mPackageExtracted ||
            !mIssueProcessed ||
            mIssueDownload != null ||
            mMetadataDownload != null ||
            mIssueProcessor != null) {
            return;
        }

        // State is reset to INITIALIZED before the listener hears of success, so the listener may
        // start this context again from inside the callback.
        clearState();

        Log.info("Load succeeded.");
        mListener.issueLoadContextLoadSucceeded(this);
    }

    /**
     * Called when the archive succeeds and when ads finish; it notifies only once all three
     * downloads are done, whichever order they finish in.
     */
    final void checkNotifyingDownloadComplete() {
        if (mAdsDownloaded && mArchiveDownloaded && mMetadataDownloaded) {
            mListener.issueLoadContextDownloadComplete(this);
        }
    }

    /**
     * Requires archive and metadata downloaded, an issue in hand, ads downloaded and extraction
     * finished, in that order of tests.
     */
    final void checkNotifyingIssueReadyToBeOpened() {
        if (!mArchiveDownloaded || !mMetadataDownloaded) {
            return;
        }

        final Issue issue = mProcessedIssue;
        if (issue == null) {
            return;
        }
        if (!mAdsDownloaded || !mPackageExtracted) {
            return;
        }
        if (mHasNotifiedOfIssueReadyToBeOpened) {
            return;
        }

        // The flag is set before the cancel test, so a cancelled run uses up its one notification
        // without sending it.
        mHasNotifiedOfIssueReadyToBeOpened = true;
        if (mCancelled) {
            return;
        }
        mListener.issueLoadContextIssueReadyToBeOpened(IssueLoadContext.this, issue);
    }

    /**
     * The && groups tighter than ||, so this returns when metadata is missing, or when extraction
     * is still running and the processor is absent, already begun, or already has an issue.
     * Example: metadata downloaded, extraction running, a processor that has not begun and no
     * issue yet gives false, so processing begins. Once extraction is done, the only gate is
     * metadata.
     */
    final void checkStartingIssueProcessor() {
        if (!mMetadataDownloaded || (
             mProcessedIssue != null ||
             mIssueProcessor == null ||
             mIssueProcessor.hasBegunProcessing())
            && !mPackageExtracted) {
            Log.verbose("mIssueProcessor already processing, not starting, processing: %s ",
                    (mIssueProcessor != null ? mIssueProcessor.hasBegunProcessing() : false));
            return;
        }

        if (mIssueProcessor != null) {
            mIssueProcessor.beginProcessing();
        }
    }

    /**
     * Does not touch the stage flags or mCancelled; the entry points reset the flags they need.
     */
    private void clearState() {
        mState = State.INITIALIZED;

        mProcessedIssue = null;

        // Dropping the data processor makes the next extraction ask the listener for a new one.
        mPackageDataProcessor = null;

        if (mMetadataDownload != null) {
            mMetadataDownload.cancel();
            mMetadataDownload = null;
        }

        if (mIssueDownload != null) {
            mIssueDownload.cancel();
            mIssueDownload = null;
        }

        if (mArchiveExtractor != null) {
            mArchiveExtractor.cancel();
            mArchiveExtractor = null;
        }

        if (mIssueProcessor != null) {
            mIssueProcessor.cancel();
            mIssueProcessor = null;
        }
    }

    /**
     * May be called from any thread. Off the main thread the work is posted to the main handler so
     * the main-thread assertion inside holds. On the main thread it runs at once.
     */
    final void failedWithError(final Exception error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainThreadHandler.post(new Runnable() {
                public void run() {
                    failedWithErrorInternal(error);
                }
            });
        } else {
            failedWithErrorInternal(error);
        }
    }

    private void failedWithErrorInternal (Exception error) {
        Assertions.assertMainThread();

        // After cancel(), the listener has already been told of the cancel and gets no failure
        // report.
        if (mCancelled) {
            return;
        }

        // A null error is allowed; it logs an empty message and is passed to the listener as null.
        Log.error("Download for issue failed with error '" + (error != null ? error.getMessage() : "") + "'");

        if (mIssueDownload != null) {
            mIssueDownload.cancel();
        }

        clearState();

        mListener.issueLoadContextLoadFailed(this, error);
    }

    private long mArchiveBytesDownloaded;
    private long mBytesDownloadedBeforeResume;
    private long mAdBytesDownloaded;
    private long mAdBytesExpected;
    private long mTotalBytesExpected;
    private long mTotalBytesDownloaded;
    /**
     * Baseline subtracted from both totals before reporting, so the progress shown starts near
     * zero. It is only chosen while it is negative.
     */
    private long mByteCountAtStartOfTellingRealProgress;
    /**
     * Time of the first server response, from elapsedRealtime. Zero means none yet, which makes
     * the elapsed time large, so the 1500 ms hold-off does not apply.
     */
    private long mFirstDownloadResponseTime;
    /**
     * updateExpectedBytes is true for in-flight updates and false for the final report after the
     * archive or ads finish. Example: with 500 KB of a 100 MB archive and no ads yet, 51,200,000 /
     * 104,857,600 is 0, which is under 1%, so -1/-1 is sent. With 500 KB of 10 MB the result is
     * 4%, so real byte counts are sent.
     */
    private void notifyDownloadProgressed(final boolean updateExpectedBytes) {
        if (mCancelled) {
            return;
        }

        updateDownloadBytes();

        final boolean noExpectedContentLength = (getExpectedArchiveDownloadSize() <= 0);
        final boolean adsStarted = (getAdBytesDownloaded() > 0);

        // 1024 * 1024 is 1 MiB. Beyond that much archive data, the indeterminate phase always
        // ends.
        final boolean notTellingRealProgress = mArchiveBytesDownloaded < 1024 * 1024;

        boolean lessThanOnePercent = true;
        if (mTotalBytesExpected > 0) {
            // Stays true when nothing is known. It becomes false when the archive size is unknown,
            // but in that case noExpectedContentLength already holds.
            lessThanOnePercent = mArchiveDownloadSize > 0 &&
                    (mArchiveBytesDownloaded * 100) / mArchiveDownloadSize < 1;
        }

        final boolean tooEarlyToExitNotTellingRealProgress =
                (SystemClock.elapsedRealtime() - mFirstDownloadResponseTime < 1500);

        if (updateExpectedBytes && notTellingRealProgress && (noExpectedContentLength || tooEarlyToExitNotTellingRealProgress || (!adsStarted && lessThanOnePercent))) {
            mListener.issueLoadContextProgressedDownload(this, -1, -1);
            return;
        }

        if (mByteCountAtStartOfTellingRealProgress < 0) {
            if (updateExpectedBytes) {
                // Measured from the bytes fetched in this session; a negative result is logged and
                // clamped to 0.
                mByteCountAtStartOfTellingRealProgress = mTotalBytesDownloaded - mBytesDownloadedBeforeResume;
                if (mByteCountAtStartOfTellingRealProgress < 0) {
                    Log.error("Invalid byteCountAtStartOfTellingRealProgress " + mByteCountAtStartOfTellingRealProgress +
                            ". totalBytesDownloaded " + mTotalBytesDownloaded +
                            ", bytesDownloadedBeforeResume " + mBytesDownloadedBeforeResume + ".");
                    mByteCountAtStartOfTellingRealProgress = 0;
                }
            } else {
                // For a final update, the bytes that existed before resuming become the baseline.
                mByteCountAtStartOfTellingRealProgress = mBytesDownloadedBeforeResume;
            }

            // Chances are good that at the beginning both total bytes expected and bytes downloaded
            // are the same value. Make sure that they aren't, as percentage won't show 0 and things
            // would just work better. Subtracting those by one will make it so.
            if (mByteCountAtStartOfTellingRealProgress == mTotalBytesExpected &&
                    mTotalBytesExpected > 0) {
                mByteCountAtStartOfTellingRealProgress = mTotalBytesExpected - 1;
            }
        }

        // Example: expected 10,000,000, downloaded 4,000,000 and a baseline of 1,000,000 report
        // 3,000,000 of 9,000,000. With no known total, the expected value sent stays -1.
        long totalExpected = -1;
        long totalDownloaded;

        if (mTotalBytesExpected > 0) {
            totalExpected  = mTotalBytesExpected - mByteCountAtStartOfTellingRealProgress;
            totalDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
        } else {
            totalDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
        }

        mListener.issueLoadContextProgressedDownload(this, totalDownloaded, totalExpected);
    }

    private float mProcessingProgress;
    /**
     * Sends the latest fraction reported by the processor; the log multiplies it by 100 to show a
     * percent.
     */
    private void notifyProcessingProgressed() {
        mListener.issueLoadContextProgressedProcessing(this, mProcessingProgress);
    }

    /**
     * Fetched lazily from the listener with temporarily=false and reused for each extraction until
     * clearState drops it.
     */
    private DataProcessor mPackageDataProcessor;
    /**
     * Archive.tar inside the download directory, set on each start. A resume therefore reads and
     * extends the same file.
     */
    private File mDownloadDestinationFile;
    /**
     * Runs on the first received bytes, or after an existing partial file has been processed.
     * Extraction reads the archive while it is still being written.
     */
    private void startExtraction() {
        Log.debug("startExtraction, mArchiveExtractor: " + mArchiveExtractor);
        Assertions.assertMainThread();
        if (!mArchiveDataNeedsProcessing) {
            // keep mPackageDataProcessor as null
        } else if (mPackageDataProcessor == null) {
            mPackageDataProcessor = mListener.issueLoadContextDataProcessor(this, false);
            if (mPackageDataProcessor == null) {
                // A required DataProcessor that is missing stops the load here with an exception,
                // not through the failure listener.
                throw new IllegalStateException("issueLoadContextDataProcessor returned null");
            }
        }

        // The processor is created before the extractor, so every extracted file already has a
        // processor to receive it.
        startProcessing();

        mArchiveExtractor = new ArchiveExtractor();

        // An unknown size is left unset. It is supplied later by the required-length callback or
        // on download success.
        if (mArchiveDownloadSize > 0) {
            mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
        }

        mArchiveExtractor.setListener(new ArchiveExtractor.Listener() {
            @Override public void onExtractedFile(final ArchiveExtractor extractor, final String relativeFilePath) {
                Log.debug("onExtractedFile, relativeFilePath: " + relativeFilePath);
                // The identity test ignores callbacks from an extractor that clearState has
                // cancelled or a later start has replaced.
                if (mArchiveExtractor != extractor) {
                    Log.error("not our extractor, not adding file: "+relativeFilePath);
                    return;
                }

                Assertions.assertMainThread();
                // Each extracted file gives the processor a chance to begin once metadata has
                // arrived.
                checkStartingIssueProcessor();

                if (mIssueProcessor != null) {
                    mIssueProcessor.addedFileWithRelativePath(relativeFilePath);
                }
            }

            @Override public void onExtractionFailed(final ArchiveExtractor extractor, final Exception error) {
                Log.warn("Extraction failed");

                if (mArchiveExtractor != extractor) {
                    return;
                }

                Assertions.assertMainThread();
                failedWithError(error);
            }

            @Override public void onExtractionSucceeded(final ArchiveExtractor extractor) {
                Log.debug("onExtractionSucceeded");
                if (mArchiveExtractor != extractor) {
                    return;
                }

                Assertions.assertMainThread();
                // The flag must be set before the checks below, since both the processor start and
                // the ready-to-open test read it.
                mPackageExtracted = true;

                checkStartingIssueProcessor();
                if (mIssueProcessor != null) {
                    mIssueProcessor.allFilesAdded();
                }

                checkNotifyingIssueReadyToBeOpened();
                mListener.issueLoadContextFinishedExtracting(IssueLoadContext.this);
            }
        });

        mArchiveExtractor.startExtracting(mDownloadDestinationFile, mExtractionDirectory, mPackageDataProcessor);
    }

    /**
     * Metadata callbacks go to an IssueLoadContextClosure wrapping this context, not to an inner
     * class as the archive callbacks do.
     */
    private void startMetadataDownload() {
        mMetadataDownload = new MetadataDownload( mUrlDownloadQueue, mBackgroundExecutor );

        mMetadataDownload.setListener( new IssueLoadContextClosure(this) );

        mMetadataDownload.startDownload(mMetadataURL, mMetadataDownloadSize);
    }

    /**
     * continueDownload selects resume behaviour. The call throws if any worker from an earlier run
     * is still held, because clearState was not reached.
     */
    private void startOrContinueDownload(final boolean continueDownload) {
        if (mArchiveExtractor != null || mIssueDownload != null || mIssueProcessor != null || mMetadataDownload != null) {
            throw new IllegalStateException("Internal object exists");
        }

        mRuleEngine.downloadBegan(mIssueID);

        mArchiveDownloaded = false;

        // Both public callers clear this flag first, so on the shown paths metadata is always
        // fetched again.
        if (!mMetadataDownloaded) {
            startMetadataDownload();
        }

        mDownloadDestinationFile = new File(mDownloadDestinationDirectory, "Archive.tar");
        mIssueDownload = new IssueDownload( mUrlDownloadQueue, mFileSystemExecutor, mArchiveURL, mDownloadDestinationFile, mArchiveDownloadSize );
        mCancelled = false;

        mIssueDownload.setListener(new IssueDownload.Listener() {
            // The first bytes start extraction; later bytes only wake the running extractor.
            @Override public void issueDownloadBytesReceived( final IssueDownload download, final long totalReceived, final long expectedContentLength) {
                Log.debug("issueDownloadBytesReceived, totalReceived %d, expectedContentLength %d", totalReceived, expectedContentLength);
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                // The server's length is adopted only when no size was known, so a size given at
                // construction wins.
                if (expectedContentLength > 0 && getExpectedArchiveDownloadSize() <= 0) {
                    mArchiveDownloadSize = expectedContentLength;
                }
                mArchiveBytesDownloaded = totalReceived;
                notifyDownloadProgressed(true);

                if (mArchiveExtractor == null) {
                    startExtraction();
                } else {
                    mArchiveExtractor.noteBytesAreReadableFromSourceFile();
                }
            }

            @Override public void issueDownloadDidFailWithError(final IssueDownload download, final Exception error) {
                Log.warn("issueDownloadDidFail", error);
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                // The reference is dropped before failing, so a later start is not blocked by the
                // internal-object check.
                mIssueDownload = null;
                failedWithError(error);
            }

            // On resume, the bytes already on disk are extracted first and then the download
            // continues. This is skipped once processing has finished.
            @Override public void issueDownloadDidProcessExistingFile(final IssueDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                if (mState != State.PROCESSED) {
                    startExtraction();
                    mIssueDownload.continueDownload();
                }
            }

            @Override public void issueDownloadDidStart(final IssueDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                // continueDownload is captured from the enclosing call and picks between the
                // resumed and started notifications.
                if (continueDownload) {
                    mListener.issueLoadContextResumedDownload(IssueLoadContext.this);
                } else {
                    mListener.issueLoadContextStartedDownload(IssueLoadContext.this);
                }
            }

            @Override public void issueDownloadDidSucceed(final IssueDownload download) {
                Log.info("Download succeed for URL %s", mArchiveURL);
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                mArchiveDownloaded = true;
                mIssueDownload = null;
                // The flag and state are set before the size checks. A failure path then resets
                // the state through clearState.
                mState = State.PROCESSING;

                final long totalDownloadedLength = download.getTotalDownloadedLength();
                // Both sizes must be known to compare. Example: expected 5,000,000 but 4,999,000
                // received is routed through the failure callback.
                if (totalDownloadedLength > 0 && mArchiveDownloadSize > 0 && totalDownloadedLength != mArchiveDownloadSize) {
                    final String errorMessage = "Downloaded archive size doesn't match expected size: " + totalDownloadedLength + " != " + mArchiveDownloadSize + ".";
                    Log.error(errorMessage);
                    issueDownloadDidFailWithError(download, new Exception(errorMessage));
                    return;
                }
                // A zero or negative final length fails the load and is also sent as an error
                // report.
                if (totalDownloadedLength <= 0) {
                    String errorMessage = "Download archive size <= 0: " + totalDownloadedLength;
                    Log.error(errorMessage);
                    issueDownloadDidFailWithError(download, new Exception(errorMessage));
                    RichieErrorReporting.INSTANCE.sendErrorReport(errorMessage);
                    return;
                }

                // The final length lets the extractor know where the archive ends.
                mArchiveExtractor.setSourceFileSize(totalDownloadedLength);
                mArchiveExtractor.noteBytesAreReadableFromSourceFile();
                checkNotifyingIssueReadyToBeOpened();

                notifyDownloadProgressed(false);

                checkNotifyingDownloadComplete();
                checkDidSucceed();
            }

            @Override public void issueDownloadReceivedRequiredContentLength( final IssueDownload download, final long requiredContentLength) {
                Log.debug("required content length received: %d", requiredContentLength);
                Assertions.assertMainThread();
                if(mCancelled) {
                    return;
                }

                // Only the exact value -1 is replaced, so an expected size of 0 stays 0 and the
                // extractor is not given a size.
                if(mArchiveDownloadSize == -1) {
                    mArchiveDownloadSize = requiredContentLength;
                }
                if (mArchiveDownloadSize > 0 && mArchiveExtractor != null) {
                    mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
                }
                // The listener receives the stored size, which may be the original value rather
                // than requiredContentLength.
                mListener.issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext.this, mArchiveDownloadSize);
            }

            @Override public void issueDownloadReceivedResponse(final IssueDownload download, final boolean isResuming, final long bytesDownloadedBeforeResume) {
                Log.verbose("issue download received response, resumed: %s", isResuming, bytesDownloadedBeforeResume);
                Assertions.assertMainThread();
                if(mCancelled) {
                    return;
                }

                // Recorded once per context, including across resumes, and used by the 1500 ms
                // hold-off in progress reporting.
                if (mFirstDownloadResponseTime <= 0) {
                    mFirstDownloadResponseTime = SystemClock.elapsedRealtime();
                }

                // Kept as the progress baseline for a resumed download.
                mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;
                mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, isResuming, bytesDownloadedBeforeResume);
            }
        });

        // The state is set after the listener is attached but before the download starts, so
        // callbacks see DOWNLOADING.
        mState = State.DOWNLOADING;

        // When startProcessingExistingFile returns true, the continue call comes later, from
        // issueDownloadDidProcessExistingFile.
        if(!continueDownload) {
            mIssueDownload.startDownload();
        } else if(!mIssueDownload.startProcessingExistingFile()) {
            mIssueDownload.continueDownload();
        }
    }

    /**
     * Processor callbacks do not check the main thread or mCancelled, unlike the download
     * callbacks.
     */
    private void startProcessing() {
        mIssueProcessor = new IssueProcessor(mAdManager,
                mPartialIssueJSONPath,
                getExtractionDirectory(),
                mAdsContainerDir,
                mRuleEngine,
                mCommonBitmapManagerInfoLoadListener);

        mIssueProcessor.setListener(new IssueProcessor.Listener() {

            @Override
            public void onIssueProcessorAdDownloadFinish(IssueProcessor processor) {
                Log.info("IssueProcessor.Listener AdDownloadFinish");
                // Setting downloaded equal to expected makes the final progress count the ads as
                // complete.
                mAdBytesDownloaded = mAdBytesExpected;
                mAdsDownloaded = true;
                notifyDownloadProgressed(false);

                checkNotifyingDownloadComplete();
                checkNotifyingIssueReadyToBeOpened();
                checkDidSucceed();
            }

            @Override
            public void onIssueProcessorAdDownloadProgress(IssueProcessor processor, long adBytesDownloaded, long adBytesExpected) {
                mAdBytesDownloaded = adBytesDownloaded;
                mAdBytesExpected = adBytesExpected;
                notifyDownloadProgressed(true);
            }

            @Override
            public void onIssueProcessorFailure(IssueProcessor processor, Exception error) {
                Log.error("IssueProcessor.Listener onIssueProcessorFailure", error);
                // The try also covers a null extractor, as in continueProcessing, where none is
                // created.
                try {
                    mArchiveExtractor.cancel();
                } catch (Throwable exception) {
                    Log.warn("error while cancelling ArchiveExtractor", exception);
                }
                failedWithError(error);
            }

            @Override
            public void onIssueProcessorProcessingProgress(IssueProcessor processor, float progress) {
                Log.debug("IssueProcessor.Listener onIssueProcessorProcessingProgress " + ((int)(progress * 100)) + "%");
                mProcessingProgress = progress;
                notifyProcessingProgressed();
            }

            @Override
            public void onIssueProcessorSuccess(IssueProcessor processor, Issue issue, byte[] serializedIssue, boolean hasUnprocessedAdPages) {
                Log.info("onIssueProcessorSuccess");

                // PROCESSED makes cancel() a no-op and stops re-extraction of an existing file.
                mState = State.PROCESSED;

                mIssueProcessed = true;
                mProcessedIssue = issue;

                checkNotifyingIssueReadyToBeOpened();
                mListener.issueLoadContextFinishedProcessing(IssueLoadContext.this, issue, serializedIssue, hasUnprocessedAdPages);

                mRuleEngine.downloadDidEnd(mIssueID);
                // Releasing the processor is required before checkDidSucceed can pass.
                mIssueProcessor = null;

                checkDidSucceed();
            }

            @Override
            public void onIssueReadyToBeOpened(IssueProcessor processor, Issue issue) {
                Log.info("IssueProcessor.Listener onIssueReadyToBeOpened");
                // The processor may hand over the issue before it finishes, letting ready-to-open
                // fire early.
                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();
            }


        });
    }

    /**
     * Only positive parts are summed. Example: an archive of 10,000,000 with unknown ads (-1)
     * gives 10,000,000 expected. With both unknown, -1 is stored, while downloaded falls back to
     * 0.
     */
    private void updateDownloadBytes() {
        long totalExpected = 0;
        if (mArchiveDownloadSize > 0) {
            totalExpected += mArchiveDownloadSize;
        }
        if (mAdBytesExpected > 0) {
            totalExpected += mAdBytesExpected;
        }

        mTotalBytesExpected = totalExpected;
        if (mTotalBytesExpected <= 0) {
            mTotalBytesExpected = -1;
        }

        long totalDownloaded = 0;
        if (mArchiveBytesDownloaded > 0) {
            totalDownloaded += mArchiveBytesDownloaded;
        }
        if (mAdBytesDownloaded > 0) {
            totalDownloaded += mAdBytesDownloaded;
        }

        mTotalBytesDownloaded = totalDownloaded;
    }

    /**
     * INITIALIZED includes the state after a completed load, so cancelling then does nothing.
     */
    public void cancel() {
        if (mState == State.PROCESSED || mState == State.INITIALIZED) {
            return;
        }

        // Set before clearState so worker callbacks arriving later return early.
        mCancelled = true;

        clearState();

        // The listener is told synchronously on the calling thread.
        mListener.issueLoadContextLoadCancelled(this);
    }

    /**
     * Unlike startDownload, the ads flag is left as it was.
     */
    public void continueDownload() {
        Assertions.assertTrue(mState == State.INITIALIZED);
        mCancelled = false;

        mMetadataDownloaded = false;
        mArchiveDownloaded = false;
        mPackageExtracted = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(true);
    }

    /**
     * Assumes the archive is already downloaded and extracted on disk. Because those flags are
     * set, the check after allFilesAdded calls beginProcessing on the new processor.
     */
    public void continueProcessing() {
        Assertions.assertTrue(mState == State.INITIALIZED);
        mCancelled = false;

        mArchiveDownloaded = true;
        mPackageExtracted = true;
        mMetadataDownloaded = true;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        mRuleEngine.downloadBegan(mIssueID);

        mState = State.PROCESSING;

        startProcessing();

        mIssueProcessor.allFilesAdded();

        checkStartingIssueProcessor();
    }

    public long getAdBytesDownloaded() {
        return mAdBytesDownloaded;
    }
    public long getExpectedArchiveDownloadSize() {
        return mArchiveDownloadSize;
    }

    public File getExtractionDirectory() {
        return mExtractionDirectory;
    }


    public String getIssueID() {
        return mIssueID;
    }

    public boolean isCancelled() {
        return mCancelled;
    }
    public boolean isDownloading() {
        return mState == State.DOWNLOADING;
    }

    /**
     * Clears every download-stage flag for a fresh start; mIssueProcessed is not among them.
     */
    public void startDownload() {
        Assertions.assertTrue(mState == State.INITIALIZED);

        mMetadataDownloaded = false;
        mAdsDownloaded = false;
        mArchiveDownloaded = false;
        mCancelled = false;
        mPackageExtracted = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(false);
    }

    /**
     * Callbacks use mListener without a null check.
     */
    public void setListener(final Listener listener) {
        mListener = listener;
    }

    //endregion

    //region Types

    public interface Listener {

        public void issueLoadContextDownloadComplete(IssueLoadContext issueLoadContext);
        public void issueLoadContextIssueReadyToBeOpened(IssueLoadContext issueLoadContext, Issue issue);
        public void issueLoadContextLoadCancelled(IssueLoadContext issueLoadContext);
        public void issueLoadContextLoadFailed(IssueLoadContext issueLoadContext, Exception error);
        public void issueLoadContextLoadSucceeded(IssueLoadContext issueLoadContext);
        public void issueLoadContextMetadataDownloaded(IssueLoadContext issueLoadContext);
        /**
         * Sends -1 for both values during the indeterminate phase. Otherwise the counts are
         * relative to a baseline, and the expected value is -1 when unknown.
         */
        public void issueLoadContextProgressedDownload(IssueLoadContext issueLoadContext, long bytesDownloadedSoFar, long totalExpectedBytes);
        public void issueLoadContextProgressedProcessing(IssueLoadContext issueLoadContext, float progress);
        public void issueLoadContextResumedDownload(IssueLoadContext issueLoadContext);
        public void issueLoadContextStartedDownload(IssueLoadContext issueLoadContext);

        public void issueLoadContextFinishedExtracting(IssueLoadContext loadContext);
        public void issueLoadContextFinishedProcessing(IssueLoadContext issueLoadContext, Issue issue, byte[] serializedIssue, boolean hasUnprocessedAdPages);

        /**
         * This class always passes temporarily as false. A null return when archive data needs
         * processing throws.
         */
        public DataProcessor issueLoadContextDataProcessor(IssueLoadContext issueLoadContext, boolean temporarily);

        public void issueLoadContextReceivedResponse(IssueLoadContext issueLoadContext, boolean isResuming, long bytesDownloadedBeforeResume);
        public void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext issueLoadContext, long requiredContentLength);
    }

    //endregion
}

/*
 * Loads an issue description from a partial JSON file and tracks which of the issue's files are on
 * disk. It starts a rendering operation for each unprocessed page orientation once that
 * orientation's source files are present, and downloads the issue's ad packages alongside. All
 * bookkeeping runs as tasks on one single-thread executor, so the waiting lists, counters and
 * flags change on that one thread. Listener callbacks and ad-loader calls are posted to the
 * handler of the thread that built the processor. Nothing starts until beginProcessing loads the
 * issue; file arrivals reported earlier are stored and used then. Progress is measured against the
 * first spread; finishing builds the final JSON and reports success.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.AdInfo;
import fi.selbenix.maggio.reader.model.ContentData;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Spread;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.Operation;
import fi.selbenix.maggio.reader.rendering.PageOrientationProcessOperation;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.IOUtils;


import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives finish and failure callbacks from the PageOrientationProcessOperation instances it
 * creates, and moves their handling onto its own executor.
 */
class IssueProcessor implements Operation.Listener {
    private final File mIssueBasePath;
    private final File mAdsContainerDir;
    /**
     * Single worker thread that runs every state-changing task, so the lists below are changed in
     * the order in which their tasks were queued.
     */
    private Executor mInternalExecutor;
    /**
     * Relative paths of files known to be present, filled by addedFileWithRelativePath and by the
     * disk scan; only contains is used on it, so a path added twice does no harm.
     */
    private ArrayList<String> mFilesReadyForProcessing;
    /**
     * Orientations whose large image or thumbnails are not yet processed; an entry leaves when its
     * operation is queued, or moves to mFailedAdPageOrientations when its ad fails to load.
     */
    private ArrayList<PageOrientation> mWaitingPageOrientations;
   /**
    * Orientations that are already fully processed but whose thumbnail files must still appear in
    * mFilesReadyForProcessing before isDone can hold.
    */
   private   ArrayList<PageOrientation> mWaitingPrerenderedThumbnails;
    /**
     * Orientations that have a content data path but no links yet; an entry is removed once its
     * content file is present and has been read.
     */
    private ArrayList<PageOrientation> mWaitingLinkPageOrientations;
    private boolean mHasBegun;
    private boolean mAllFilesHaveBeenAdded;
    /**
     * Bound to the constructing thread's looper; every listener notification and every AdLoader
     * start or cancel runs there.
     */
    private Handler mCallbackHandler;
    /**
     * Volatile because cancel sets it on the caller's thread while executor tasks read it.
     */
    private volatile boolean mCancelled;
    /**
     * Operations queued but not yet finished or failed; isDone requires this to be empty.
     */
    private ArrayList<Operation> mOperations;
    private Issue mIssue;
    private final File mPartialIssueJSONPath;
    private boolean mDidFinish = false;
    private boolean mHasNotifiedDelegateOfIssueReadyToBeOpened;
    /**
     * Set once success or failure has been decided, after which public entry points and operation
     * callbacks ignore further input.
     */
    private volatile boolean mDone;
    /**
     * The first spread's unprocessed orientations; stays null when no orientation needed
     * processing, and checkIsIssueReadyToBeOpened then treats the issue as ready.
     */
    private ArrayList<PageOrientation> mRequiredProcessedPageOrientations;
    /**
     * Last count used for a progress report, so progress is posted only when the count changes.
     */
    private int mProcessedRequiredPageOrientationsCount;
    /**
     * Used for the debug log; failed ad orientations also count as processed, and an ad that later
     * loads takes its count back.
     */
    private int mTotalProcessedPageOrientations;
    private int mTotalUnprocessedPageOrientations;
    private Listener mListener;
    private final RuleEngine mRuleEngine;
    /**
     * Ad orientations whose ad failed to load; if any remain at success, the listener receives
     * hasUnprocessedAdPages as true.
     */
    private HashSet<PageOrientation> mFailedAdPageOrientations;
    private boolean mAdsHaveBeenLoaded;
    /**
     * The current ad loader; its callbacks compare themselves against this field, so callbacks
     * from a loader that has been cleared are dropped.
     */
    private AdLoader mAdLoader;
    private final AdManager mAdManager;
    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    public IssueProcessor(
            AdManager adManager,
            File partialIssueJSONPath,
            File issueBasePath,
            File adsContainerDir,
            RuleEngine ruleEngine,
            CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener
    ) {
        mAdManager = adManager;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mIssueBasePath = issueBasePath;
        mRuleEngine = ruleEngine;
        mAdsContainerDir = adsContainerDir;
        // Handler(Looper) needs a non-null looper, so the processor must be constructed on a
        // thread that has one, typically the main thread.
        mCallbackHandler = new Handler(Looper.myLooper());
        mInternalExecutor = Executors.newSingleThreadExecutor();
        mFilesReadyForProcessing = new ArrayList<>();
        mOperations = new ArrayList<>();
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    /**
     * Every notify method checks this on the handler thread just before calling the listener, so a
     * cancel or a cleared listener suppresses callbacks that are already posted.
     */
    private boolean shouldNotNotify() {
        return mCancelled || mListener == null;
    }

    /**
     * Dereferences the waiting lists, so it may only run after gatherPageOrientations; callers
     * reach it only through paths that require mIssue, which is set just before those lists are
     * built on the same thread.
     */
    private boolean isDone() {
        return (
                (mOperations == null || mOperations.isEmpty()) &&
                        mWaitingPageOrientations.isEmpty() &&
                        mWaitingPrerenderedThumbnails.isEmpty() &&
                        mAdsHaveBeenLoaded &&
                        mWaitingLinkPageOrientations.isEmpty()
        );
    }

    /**
     * mIssue is assigned only inside the beginProcessing task, so before that task runs every file
     * arrival is just recorded.
     */
    private boolean isReadyForProcessing() {
        return mIssue != null;
    }

    /**
     * @param relativePath
     *  File path, relative to the issue base path
     */
    public void addedFileWithRelativePath(final String relativePath) {
        // Quick check on the caller's thread; the task repeats the cancellation check because
        // cancel may happen while the task is queued.
        if(mCancelled || mDone) {
            Log.warn("already canceled or done, not adding file: %s", relativePath);
            return;
        }
        mInternalExecutor.execute(new Runnable() {
            public void run() {
                if(mCancelled) { // checking for cancellation again because it might have been cancelled before we got called back
                    Log.warn("already canceled not adding file: %s", relativePath);
                    return;
                }
                Log.verbose("adding file to mFilesReadyForProcessing: %s", relativePath);
                mFilesReadyForProcessing.add(relativePath);

                // Before the issue is loaded the path is only stored; the beginProcessing task
                // calls checkForStartingProcessing itself once loading is done.
                if (!isReadyForProcessing()) {
                    Log.warn("not yet ready for processing, skipping processing start for path %s", relativePath);
                    return;
                }
                checkForStartingProcessing();
            }
        });
    }

    /**
     * Declares that no more files will arrive; if the issue is not loaded yet, only the flag is
     * set and the beginProcessing task calls this again after its first pass.
     */
    public void allFilesAdded() {
        if(mCancelled || mDone) {
            return;
        }
        mInternalExecutor.execute(new Runnable() {
            public void run() {
                if(mCancelled) {
                    return;
                }

                mAllFilesHaveBeenAdded = true;
                if(!isReadyForProcessing()) {
                    return;
                }
                // One last pass over the complete file set, after which anything still waiting for
                // a file can no longer start.
                checkForStartingProcessing();

                // A content data file that never arrived leaves its orientation without links,
                // which ends the whole issue with a failure.
                if(mWaitingLinkPageOrientations.size() > 0) {
                    Log.error("All files have been added for issue '" + mIssue.getID() + "', but there are still pageOperations waiting for link processing: '" + mWaitingLinkPageOrientations + "'.");
                    failedWithError(new Exception("All files added but there are still pageOrientations waiting for link processing, total: " + mWaitingLinkPageOrientations.size() + ", first: " + (mWaitingLinkPageOrientations.size() > 0 ? mWaitingLinkPageOrientations.get(0) : null)));
                    return;
                }

                // Only ad orientations may still wait at this point, because they wait for ads
                // rather than files; any other waiting orientation, such as one with an UNKNOWN
                // file type, fails the issue.
                for(PageOrientation pageOrientation : mWaitingPageOrientations) {
                    if(!pageOrientation.getPage().isAdPage()) {
                        Log.error("All files have been added for issue '" + mIssue.getID() + "', but there are still pageOperations waiting for processing: '" + mWaitingPageOrientations + "'.");
                        failedWithError(new Exception("Non-ad files waiting for processing to start even after all files have been added"));
                        return;
                    }
                }
            }
        });
    }

    /**
     * Must be called once for anything to happen; the load and the first processing pass run as
     * one executor task.
     */
    public void beginProcessing() {
        if(mCancelled || mDone) {
            Log.warn("refusing to begin processing, cancelled: %s, done: %s", mCancelled, mDone);
            return;
        }
        if (hasBegunProcessing()) {
            Log.warn("processing already began.");
            return;
        }

        // Set on the caller's thread before the task is queued, so a second call is refused even
        // while the issue is still loading.
        mHasBegun = true;

        mInternalExecutor.execute(new Runnable() {
            public void run() {
                Issue issue;
                try {
                    // Any exception while loading or setting up the issue, including one from the
                    // rule engine, ends processing with a failure before mIssue is used further.
                    issue = Issue.loadIssue(mPartialIssueJSONPath);
                    issue.setIssueBasePath(mIssueBasePath);
                    issue.setAdsContainerPath(mAdsContainerDir);
                    if (issue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                        mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                    }
                    mIssue = issue;
                    mRuleEngine.processingBegan(mIssue.getID());
                } catch(Exception e) {
                    Log.error(e);
                    failedWithError(new Exception(e));
                    return;
                }

                // The waiting lists must exist before startLoadingAds, because the ad callbacks
                // move orientations between those lists.
                gatherPageOrientations();
                startLoadingAds();

                // mAdsHaveBeenLoaded is true here only when the issue lists no ads, so this
                // finishes at once for an issue that is already fully processed and has no ads.
                if (mWaitingPageOrientations.size() == 0 && mWaitingPrerenderedThumbnails.size() == 0 && mAdsHaveBeenLoaded) {
                    didFinish();
                    return;
                }
                // Thumbnail descriptors have to exist before the first operation is created,
                // because the operations process the orientation with its thumbnail list.
                createThumbnailSizes();
                // Files left by an earlier run are counted as present, so their orientations can
                // start without being reported again.
                readFilesAlreadyOnDisk();

                if(!isReadyForProcessing()) {
                    return;
                }

                checkForStartingProcessing();
                // Covers allFilesAdded calls that arrived before the issue was loaded; that call
                // only set the flag, so its checks are run now.
                if(mAllFilesHaveBeenAdded) {
                    allFilesAdded();
                }
            }
        });
    }

    /**
     * Callbacks are delivered on the constructing thread, and none are delivered after cancel or
     * while no listener is set.
     */
    public interface Listener {
        void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception exception);
        void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] issueData, boolean hasUnprocessedAdPages);
        void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float progress);
        void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue);
        void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long totalDownloadedBytes, long totalExpectedBytes);
        void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor);
    }

    /**
     * Flags are set on the caller's thread, so queued executor tasks and posted callbacks see the
     * cancellation and stop; a cancelled processor cannot be begun again.
     */
    public void cancel() {
        if(mCancelled || mDone) {
            return;
        }
        mCancelled = true;
        mHasBegun = false;
        cancelOperationsAndAdLoading();
    }

    public boolean hasBegunProcessing() {
        return mHasBegun;
    }

    /**
     * Also used on failure; clearing mAdLoader before the post makes any later callback from the
     * old loader fail its identity check.
     */
    private void cancelOperationsAndAdLoading() {

        if(mAdLoader != null) {
            final AdLoader adLoader = mAdLoader;
            mAdLoader = null;
            // The loader is started on the handler thread, so it is detached and cancelled on that
            // same thread.
            mCallbackHandler.post(new Runnable() {
                public void run() {
                    adLoader.setListener(null);
                    adLoader.cancel();
                }
            });
        }

        // Each in-flight operation is cancelled and then forgotten, so isDone no longer waits for
        // it.
        if(mOperations != null && !mOperations.isEmpty()) {
            for(Operation operation : mOperations) {
                operation.cancel();
            }
            mOperations.clear();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Counts how many of the first spread's unprocessed orientations are finished and reports the
     * share as progress; when none is left unfinished it announces, at most once, that the issue
     * can be opened.
     */
    private void checkIsIssueReadyToBeOpened() {
        Assertions.assertNotMainThread();
        if(mCancelled) {
            return;
        }
        // cancel clears mHasBegun, but the cancellation check above returns first, so this only
        // fires when the method is reached before beginProcessing.
        if(!hasBegunProcessing()) {
            throw new IllegalStateException("Processor must have been started first");
        }
        if(mHasNotifiedDelegateOfIssueReadyToBeOpened) {
            return;
        }

        boolean isReady = true;

        if(mRequiredProcessedPageOrientations != null) {
            int processedCount = 0;
            for (PageOrientation pageOrientation : mRequiredProcessedPageOrientations) {
                Page page = pageOrientation.getPage();
                // A required orientation counts as finished when both its images are processed,
                // when its ad failed, or when its page carries an ad ID at all.
                boolean processed = pageOrientation.isLargeImageProcessed() && pageOrientation.areThumbnailsProcessed();
                boolean failed = mFailedAdPageOrientations.contains(pageOrientation);
                boolean adNotLoaded = (page.getAdID() != null && !page.isAdLoaded() && !failed);
                boolean adProcessed= (page.getAdID() != null );
                if (adNotLoaded || processed || adProcessed || failed) {
                    processedCount++;
                } else {
                    isReady = false;
                }
            }

            // Example: a first spread of two pages with two orientations each gives four required
            // entries; with three finished the listener receives 3/4 = 0.75.
            if (mProcessedRequiredPageOrientationsCount != processedCount) {
                mProcessedRequiredPageOrientationsCount = processedCount;
                float progress = mProcessedRequiredPageOrientationsCount / (float)mRequiredProcessedPageOrientations.size();
                notifyOfProgress(progress);
            }
        }

        if (!isReady) {
            return;
        }

        issueIsReadyToBeOpened();
    }

    /**
     * Marks the issue's mandatory pages as processed, sets the flag that makes this happen only
     * once, and tells the rule engine before notifying the listener.
     */
    private void issueIsReadyToBeOpened() {
        mIssue.setMandatoryPagesProcessed(true);
        mHasNotifiedDelegateOfIssueReadyToBeOpened = true;
        mRuleEngine.mandatoryPagesProcessed(mIssue.getID());
        notifyIssueIsReadyToBeOpened(mIssue);
    }

    /**
     * Finishes only when no operation runs, no orientation, thumbnail or content file is waiting,
     * and the ads have been handled.
     */
    private void checkForFinish() {
        Assertions.assertNotMainThread();
        if(isDone()) {
            didFinish();
        }
    }

    /**
     * Order matters: new operations are queued first, then readiness is checked, and finishing
     * comes last, so isDone sees the operations just added.
     */
    private void checkForStartingProcessing() {
        Assertions.assertNotMainThread();
        if(!isReadyForProcessing()) {
            Log.warn("not ready for processing, pageOrientation not processed");
            return;
        }
        startProcessablePageOrientations();
        checkIsIssueReadyToBeOpened();
        checkForFinish();
    }

    /**
     * The integrity check reports its own failure, so a false result needs no further action here.
     */
    private void succeededWithIssueDataRepresentation(final Issue issue, final byte jsonData[]) {
        Assertions.assertNotMainThread();
        boolean integrityOK = assertIntegrity();
        if(mCancelled) {
            return;
        }
        if (!integrityOK) {
            return;
        }
        boolean hasUnprocessedAdPages = mFailedAdPageOrientations.size() > 0;
        // Set before notifying so that public calls and late operation callbacks are ignored from
        // now on.
        mDone = true;
        notifyDidSucceed(issue, jsonData, hasUnprocessedAdPages);
    }

    /**
     * A cancelled processor stays silent; otherwise it stops the remaining operations and the ad
     * loader before reporting the error.
     */
    private void failedWithError(final Exception error) {
        Assertions.assertNotMainThread();
        if(mCancelled) {
            return;
        }
        mDone = true;
        cancelOperationsAndAdLoading();
        notifyFailedWithError(error);
    }

    /**
     * Can be reached from several paths, such as beginProcessing, a finished operation or the end
     * of ad loading; the flag makes the final JSON get built only once.
     */
    private void didFinish() {
        if (mDidFinish) {
            return;
        }
        mDidFinish = true;

        // Makes sure the ready-to-open notification precedes the final progress of 1 and the
        // success callback.
        checkIsIssueReadyToBeOpened();
        notifyOfProgress(1);

        // The JSON is built on the handler thread and the result is handed back to the executor,
        // so the success and failure paths both run where the rest of the state is handled.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mCancelled) {
                    return;
                }

                mIssue.setMandatoryPagesProcessed(true);

                final JSONObject finalJSONObject;
                try {
                    finalJSONObject = mIssue.jsonRepresentation();
                } catch(final JSONException exception) {
                    Log.error(exception);
                    mInternalExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            failedWithError(new Exception(exception));
                        }
                    });
                    return;
                }
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        byte[] finalData = finalJSONObject.toString().getBytes();
                        succeededWithIssueDataRepresentation(mIssue, finalData);
                    }
                });
            }
        });
    }

    /**
     * Checks every non-ad page orientation before success is reported: both processing flags must
     * be set and every thumbnail must have a path whose file exists under the issue base path; the
     * first problem found reports a failure and returns false.
     */
    private boolean assertIntegrity() {
        try {
            for(Page page : mIssue.getPages()) {
                // A cancel during the walk returns false without reporting anything, since
                // failedWithError would stay silent anyway.
                if(mCancelled) {
                    return false;
                }
                for(PageOrientation pageOrientation : page.getPageOrientations()) {
                    if(page.isAdPage()) {
                        continue;
                    }

                    if(!pageOrientation.isLargeImageProcessed()) {
                        failedWithError(new Exception("Large image not processed"));
                        return false;
                    }

                    if(!pageOrientation.areThumbnailsProcessed()) {
                        failedWithError(new Exception("Thumbnails not processed"));
                        return false;
                    }

                    // With Java precedence this reads as (landscape thumbnail layout and portrait
                    // orientation) or at least one thumbnail; an orientation matching neither
                    // fails with the landscape message.
                    if(page.getSpread().getShouldUseLandscapeLayoutForThumbnails() && pageOrientation.getOrientation() == Orientation.PORTRAIT || pageOrientation.getThumbnails().size() > 0 ) {
                        for(Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                            if(thumbnail.getFileReference().getFilePath() == null) {
                                failedWithError(new Exception("Thumbnail doesn't have file path"));
                                return false;
                            }
                            File file = new File(mIssueBasePath, thumbnail.getFileReference().getFilePath());
                            if(!file.exists()) {
                                failedWithError(new Exception("Thumbnail file doesn't exist: " + file.getAbsolutePath()));
                                return false;
                            }
                        }
                    } else {
                        failedWithError(new Exception("Landscape thumbnails not processed"));
                        return false;
                    }
                }
            }
        } catch(Exception exception) {
            Log.error("unexpected error from assertIntegrity", exception);
            failedWithError(new Exception(exception));
            return false;
        }
        return true;
    }

    /**
     * Sorts every orientation of the issue into the lists that drive processing, in one pass; an
     * orientation can land both in the processing list and in the link list.
     */
    private void gatherPageOrientations() {
        // Both asserts hold only on the first run, so this method must run exactly once per
        // processor.
        Assertions.assertTrue(mWaitingPageOrientations == null);
        Assertions.assertTrue(mTotalUnprocessedPageOrientations == 0);
        ArrayList<PageOrientation> pageOrientationsInCurrentSession = new ArrayList<>();
        ArrayList<PageOrientation> pageOrientationWaitingForLinks = new ArrayList<>();
        // Collected in a local list and assigned to the field further down, together with the
        // other lists.
        ArrayList<PageOrientation> mWaitingPrerenderedThumbnails = new ArrayList<>();

        for(Page page : mIssue.getPages()) {
            for(PageOrientation orientation : page.getPageOrientations()) {
                if(!orientation.isLargeImageProcessed() || !orientation.areThumbnailsProcessed()) {
                    pageOrientationsInCurrentSession.add(orientation);
                }
                if(orientation.getPageFileReference().getContentDataPath() != null && orientation.getLinks() == null) {
                    pageOrientationWaitingForLinks.add(orientation);
                }
                if(orientation.isLargeImageProcessed() && orientation.areThumbnailsProcessed()) {
                    mWaitingPrerenderedThumbnails.add(orientation);
                }
            }
        }

        this.mWaitingPrerenderedThumbnails = mWaitingPrerenderedThumbnails;
        mWaitingPageOrientations = pageOrientationsInCurrentSession;
        mWaitingLinkPageOrientations = pageOrientationWaitingForLinks;
        mTotalUnprocessedPageOrientations = mWaitingPageOrientations.size();
        // Created here, before ads start loading, because ad callbacks add to and remove from this
        // set.
        mFailedAdPageOrientations = new HashSet<>();

        // Returning here leaves mRequiredProcessedPageOrientations null, which
        // checkIsIssueReadyToBeOpened treats as nothing required.
        if(mWaitingPageOrientations.size() == 0) {
            return;
        }
        ArrayList<PageOrientation> pageOrientationsToProcessForPriority = new ArrayList<>();

        // The unprocessed pages of the first spread must be processed before the issue can be opened
        Spread firstSpread = (Spread) mIssue.getSpreads().get(0);
        for(Page page : firstSpread.getPages()) {
            for(PageOrientation orientation : page.getPageOrientations()) {
                if(!orientation.isLargeImageProcessed() || !orientation.areThumbnailsProcessed()) {
                    pageOrientationsToProcessForPriority.add(orientation);
                }
            }
        }

        mRequiredProcessedPageOrientations = pageOrientationsToProcessForPriority;

        mProcessedRequiredPageOrientationsCount = 0;
        // Posts an initial 0 so the listener sees progress start before any operation finishes.
        notifyOfProgress(0);
    }

    /**
     * Makes three passes over the waiting lists, each removing the entries that the files now
     * present allow: content files are read into links, fully processed orientations get their
     * thumbnail files confirmed, and the remaining orientations get a processing operation.
     */
    private void startProcessablePageOrientations() {
        Assertions.assertNotMainThread();

        if (mIssue.getIssueBasePath() == null) {
            throw new IllegalStateException("Issue base path is null");
        }

        if (mWaitingLinkPageOrientations.size() > 0) {
            // Removing at i and then decrementing i keeps the loop on the element that slid into
            // the slot: with [A, B] and A ready, i goes from 0 to -1 and back to 0, which is now
            // B.
            for (int i = 0; i < mWaitingLinkPageOrientations.size(); i++) {

                PageOrientation pageOrientation = mWaitingLinkPageOrientations.get(i);
                String filePath = pageOrientation.getPageFileReference().getContentDataPath();
                if (mFilesReadyForProcessing.contains(filePath)) {
                    File file = new File(mIssue.getIssueBasePath(), filePath);
                    ContentDataLoader contentDataLoader = new ContentDataLoader();
                    ContentData contentData = contentDataLoader.loadContentData(file );
                    // The entry is removed even when no content data could be read, so a missing
                    // result does not block finishing.
                    if (contentData != null) {
                        pageOrientation.setContentData(contentData);
                    }
                    mWaitingLinkPageOrientations.remove(i);
                    i--;
                }
            }
        }

        if (mWaitingPrerenderedThumbnails.size() > 0) {
            for(int i = 0 ; i < mWaitingPrerenderedThumbnails.size() ; i ++){
                PageOrientation orientation = mWaitingPrerenderedThumbnails.get(i);
                ArrayList<Thumbnail> thumbnails = orientation.getThumbnails();
                // An orientation with no thumbnails has nothing to wait for and is dropped at
                // once; otherwise it stays until every thumbnail path is in
                // mFilesReadyForProcessing.
                if(!thumbnails.isEmpty()){
                    boolean allReady = true;
                    for(Thumbnail thumbnail : thumbnails){
                        // Once one thumbnail is missing, allReady stays false for the rest of the
                        // loop.
                        if(!allReady || !mFilesReadyForProcessing.contains(thumbnail.getFileReference().getFilePath())){
                            allReady = false;
                        }
                    }
                    if(allReady){
                        mWaitingPrerenderedThumbnails.remove(i);
                        i --;
                    }
                }else{
                    mWaitingPrerenderedThumbnails.remove(i);
                    i --;
                }
            }
        }
        for(int i=0; i<mWaitingPageOrientations.size(); i++) {
            PageOrientation pageOrientation = mWaitingPageOrientations.get(i);
            boolean processable = true;
            // Ad orientations need no files from this list; they become processable once
            // didEndLoadingAd marks their page's ad as loaded.
            if(pageOrientation.getPage().getAdID() != null) {
                if(!pageOrientation.getPage().isAdLoaded()) {
                    processable = false;
                }
            } else {
                // An orientation of UNKNOWN type never starts and stays waiting, which makes
                // allFilesAdded fail the issue when its page is not an ad page.
                if(pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.UNKNOWN) {
                    continue;
                }

                // This type needs three separate files plus the shared bitmap data reported by the
                // listener passed to the constructor.
                if(pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
                    String filePath = pageOrientation.getPageFileReference().getMdfPath();
                    String bitmapStorePath = pageOrientation.getPageFileReference().getBitmapStorePath();
                    String textStorePath = pageOrientation.getPageFileReference().getTextStorePath();
                    Assertions.assertTrue(mCommonBitmapManagerInfoLoadListener != null);
                    processable = (
                            mFilesReadyForProcessing.contains(filePath) &&
                                    mFilesReadyForProcessing.contains(bitmapStorePath) &&
                                    mFilesReadyForProcessing.contains(textStorePath) &&
                                    mCommonBitmapManagerInfoLoadListener.isCommonBitmapManagerLoaded()
                    );
                    pageOrientation.setLargeImageProcessed(true);

                } else {
                    String filePath = pageOrientation.getPageFileReference().getFilePath();
                    processable = mFilesReadyForProcessing.contains(filePath);
                    pageOrientation.setLargeImageProcessed(true);
                }
            }
            if (!processable) {
                continue;
            }

            // Removed before the operation is queued so that a later pass cannot queue the same
            // orientation again.
            mWaitingPageOrientations.remove(i);
            i--;

            boolean isSaved = pageOrientation.isLargeImageProcessed() && pageOrientation.areThumbnailsProcessed();

            // Only orientations that are not yet fully processed get an operation; the rest just
            // leave the waiting list.
            if (!isSaved) {
                Operation processingOperation = new PageOrientationProcessOperation(pageOrientation);
                processingOperation.setListener(this);
                mRuleEngine.addOperation(processingOperation);
                mOperations.add(processingOperation);
            }
        }
    }

    /**
     * Saves the current issue state to the same file beginProcessing loads from, so a later run
     * starts with the orientations already marked as processed.
     */
    private void writePartialJSONToDisk() {
        Assertions.assertNotMainThread();

        JSONObject partialJSON;
        try {
            partialJSON = mIssue.jsonRepresentation();
        } catch(JSONException exception) {
            // A JSON error only skips this save; processing continues and the next finished
            // operation tries again.
            Log.error(exception);
            return;
        }

        byte bytes[] = partialJSON.toString().getBytes();
        // AtomicFile replaces the target only when finishWrite succeeds, so an interrupted write
        // leaves the previous JSON intact.
        AtomicFile file = new AtomicFile(mPartialIssueJSONPath);
        FileOutputStream outputStream = null;
        try {
            outputStream = file.startWrite();
            outputStream.write(bytes);
            file.finishWrite(outputStream);
        } catch(IOException exception) {
            Log.error(exception);
            IOUtils.failSilently(file, outputStream);
        }
    }

    @Override
    public void operationDidFailWithError(final Operation operation, final Exception error) {
        if(mCancelled || mDone) {
            return;
        }
        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) { // checking for cancellation again because it might have been cancelled before we got called back
                    return;
                }
                mOperations.remove(operation);
                mTotalProcessedPageOrientations++;
                if (operation.isRequired()) {
                    failedWithError(error);
                }
            }
        });
    }

    @Override
    public void operationDidFinish(final Operation operation, final Object result) {
        if(mCancelled || mDone) {
            return;
        }
        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) { // checking for cancellation again because it might have been cancelled before we got called back
                    return;
                }

                mOperations.remove(operation);
                mTotalProcessedPageOrientations++;

                checkIsIssueReadyToBeOpened();

                // Example: 3 of 12 orientations processed gives 3/12 = 0.25, logged as 25%.
                Log.debug("Processing progress (all page orientations): " + mTotalProcessedPageOrientations + "/" + mTotalUnprocessedPageOrientations + " (" + ((int)(100 * mTotalProcessedPageOrientations/(float)mTotalUnprocessedPageOrientations)) + "%)");
                checkForFinish();

                // When everything is done, didFinish has taken over and writes the final JSON
                // through the listener, so the partial save is skipped.
                if(!isDone()) {
                    writePartialJSONToDisk();
                }
            }
        });
    }

    /**
     * Scans the issue base directory so that files from an earlier run count as present.
     */
    private void readFilesAlreadyOnDisk() {
        File baseDir = mIssueBasePath;
        readFilesAlreadyOnDiskInternal(baseDir, "");
    }

    /**
     * Builds paths relative to the base directory, joined with File.separator; for example
     * base/pages/p1.jpg becomes pages/p1.jpg, matching the form given to
     * addedFileWithRelativePath.
     */
    private void readFilesAlreadyOnDiskInternal(File directory, String basePath) {
        if (Log.isDebug()) {
            Log.debug("readFilesAlreadyOnDiskInternal, directory: " + directory + ", path: " + basePath);
        }
        // listFiles returns null when the path is not a readable directory, and such a directory
        // is skipped.
        File[] files = directory.listFiles();
        if(files != null) {
            for(File file : files) {
                String relativePath;
                if(basePath.length() > 0) {
                    relativePath = new StringBuilder(basePath).append(File.separator).append(file.getName()).toString();
                } else {
                    relativePath = file.getName();
                }
                if(file.isDirectory()) {
                    readFilesAlreadyOnDiskInternal(file, relativePath);
                } else if(file.isFile()) {
                    mFilesReadyForProcessing.add(relativePath);
                }
            }
        }
    }

    /**
     * Describes one thumbnail for every image size of the page's spread in this orientation except
     * the first, named after the page number (index plus one), the orientation and the size;
     * returns null when the spread gives no sizes.
     */
    private static ArrayList<Thumbnail> createThumbnails(
            PageOrientation pageOrientation
    ) {
        ArrayList<Thumbnail> thumbnails = new ArrayList<>();

        Page page = pageOrientation.getPage();
        ArrayList<Size> allSizes = page.getSpread().allImageSizes(page, pageOrientation.getOrientation());
        if( allSizes == null){
            Log.warn("allSizes is null.");
            return null;
        }
        List<Size> sizes = allSizes.subList(1, allSizes.size());

        for(Size size : sizes) {
            // The sizes must be whole numbers, so the long casts in the file name lose nothing.
            Assertions.assertTrue((int)size.width == size.width);
            Assertions.assertTrue((int)size.height == size.height);

            PageFileReference.PageFileReferenceType type = PageFileReference.PageFileReferenceType.JPEG;
            String directory = "";
            // For a non-ad page with a file path, the thumbnail name is prefixed with the absolute
            // path of that file's parent directory.
            if (!pageOrientation.getPage().isAdPage() && pageOrientation.getPageFileReference().getFilePath() != null) {
                String filePath = pageOrientation.getPageFileReference().getFilePath();
                File parent = new File(filePath).getParentFile();
                if (parent != null) {
                    directory = parent.getAbsolutePath();
                }
            }

            // Example: page index 0 with a 200 by 300 size gives thumb_1_<orientation>_200x300
            // followed by the JPEG extension.
            String path = "thumb_" +
                    ( page.getIndexInIssue() + 1 )+
                    "_" +
                    pageOrientation.getOrientation().toString().toLowerCase(Locale.US) +
                    "_" +
                    (long)size.width +
                    "x" +
                    (long)size.height +
                    "." +
                    type.getFileExtension();

            if(directory.length() > 0) {
                path = directory + File.separator + path;
            }
            PageFileReference fileReference = new PageFileReference();
            fileReference.setFilePath(path);
            fileReference.setType(type);

            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setFileReference(fileReference);
            thumbnail.setSize(size);

            thumbnails.add(thumbnail);
        }

        return thumbnails;
    }

    /**
     * Creates thumbnail descriptors only for waiting orientations whose thumbnails are unprocessed
     * and not yet described, so descriptors saved in the partial JSON are reused.
     */
    private void createThumbnailSizes() {
        Assertions.assertNotMainThread();

        for(PageOrientation waitingPageOrientation : mWaitingPageOrientations) {
            // An orientation marked as having processed thumbnails must already carry at least one
            // thumbnail.
            Assertions.assertTrue(!waitingPageOrientation.areThumbnailsProcessed() || waitingPageOrientation.getThumbnails().size() > 0);
            if(!waitingPageOrientation.areThumbnailsProcessed() && waitingPageOrientation.getThumbnails() == null) {
                waitingPageOrientation.setThumbnails(createThumbnails(waitingPageOrientation));
            }
        }
    }

    // Ads

    private void startLoadingAds() {
        // Without ads the ad step counts as done at once, which is why beginProcessing can finish
        // immediately.
        List<String> adIDs = mIssue.getAdIdentifiers();
        if(adIDs == null || adIDs.isEmpty()) {
            mAdsHaveBeenLoaded = true;
            notifyOfAdDownloadFinished();
            return;
        }
        mAdsHaveBeenLoaded = false;
        mAdLoader = new AdLoader(mAdManager);
        // Each callback hops onto the executor and is dropped when the processor is cancelled or
        // done, or when this loader is no longer the current one.
        mAdLoader.setListener(new AdLoader.Listener() {
            @Override
            public void onAdLoaded(final AdLoader adLoader, final String adID) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != adLoader) { // check of mAdLoader covers cancelation due to error
                            return;
                        }
                        didEndLoadingAd(adID, true);
                    }
                });
            }
            @Override
            public void onAdLoadFailed(final AdLoader adLoader, final String adID) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != adLoader) { // check of mAdLoader covers cancelation due to error
                            return;
                        }
                        didEndLoadingAd(adID, false);
                    }
                });
            }
            @Override
            public void onFinished(final AdLoader adLoader, boolean hasErrors) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != adLoader) { // check of mAdLoader covers cancelation due to error
                            return;
                        }
                        Log.info("onFinished AdLoader");
                        mAdsHaveBeenLoaded = true;
                        notifyOfAdDownloadFinished();
                        checkIsIssueReadyToBeOpened();
                        checkForFinish();
                    }
                });
            }
            @Override
            public void onDownloadProgress(final AdLoader adLoader, final long totalDownloadedBytes, final long totalExpectedBytes) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone || mAdLoader != adLoader) { // check of mAdLoader covers cancelation due to error
                            return;
                        }
                        // Integer percent, for example 512 of 2048 bytes gives 25%; when the
                        // expected total is zero the percent is left out instead of dividing by
                        // zero.
                        String percentString = totalExpectedBytes > 0 ? ", " + ((totalDownloadedBytes * 100l) / totalExpectedBytes) + "%" : "";
                        Log.debug("onDownloadProgress " + totalDownloadedBytes + "/" + totalExpectedBytes + percentString);
                        notifyOfAdDownloadProgress(totalDownloadedBytes, totalExpectedBytes);
                    }
                });
            }
        });

        try {
            // If preparation throws, the listener is told of the failure and no ad is queued.
            mAdLoader.prepareForLoadingAds(mAdsContainerDir);
        } catch(Exception exception) {
            notifyFailedWithError(exception);
            return;
        }

        for(String ID : adIDs) {
            AdInfo ad = mIssue.getAdInfo(ID);
            mAdLoader.queueAd(ad.getIdentifier(), ad.getPackageURL(), ad.getByteSize());
        }

        // Loading starts on the handler thread; the null check covers a cancel or failure that
        // cleared the loader before this post ran.
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(mAdLoader != null) {
                    mAdLoader.startLoading();
                }
            }
        });
    }

    /**
     * Moves the orientations of one ad between the waiting list and the failed set, then re-runs
     * the same start, readiness and finish checks as a file arrival.
     */
    private void didEndLoadingAd(String ID, boolean success) {
        Assertions.assertNotMainThread();
        if(success) {
            // Iterates over a copy because the set is changed inside the loop; an orientation that
            // failed earlier returns to waiting and takes back its processed count.
            for (PageOrientation pageOrientation : (HashSet<PageOrientation>)mFailedAdPageOrientations.clone()) {
                if (pageOrientation.getPage().getAdID().equals(ID)) {
                    if (!pageOrientation.areThumbnailsProcessed()) {
                        Assertions.assertTrue(!mWaitingPageOrientations.contains(pageOrientation));
                        Assertions.assertTrue(mFailedAdPageOrientations.contains(pageOrientation));
                        mWaitingPageOrientations.add(pageOrientation);
                        mFailedAdPageOrientations.remove(pageOrientation);
                        mTotalProcessedPageOrientations--;
                    }
                }
            }
            // Marking the page's ad as loaded is what lets startProcessablePageOrientations queue
            // these orientations.
            for (PageOrientation pageOrientation : mWaitingPageOrientations) {
                if (pageOrientation.getPage().getAdID() != null && pageOrientation.getPage().getAdID().equals(ID)) {
                    if (!pageOrientation.getPage().isAdLoaded()) {
                        pageOrientation.getPage().setAdLoaded(true);
                    }
                }
            }
        } else {
            // Iterates over a copy because the list is changed; each orientation of the failed ad
            // counts as processed so it no longer blocks finishing.
            for (PageOrientation pageOrientation : (ArrayList<PageOrientation>)mWaitingPageOrientations.clone()) {
                if (pageOrientation.getPage().getAdID() != null && pageOrientation.getPage().getAdID().equals(ID)) {
                    Assertions.assertTrue(mWaitingPageOrientations.contains(pageOrientation));
                    Assertions.assertTrue(!mFailedAdPageOrientations.contains(pageOrientation));
                    mFailedAdPageOrientations.add(pageOrientation);
                    mWaitingPageOrientations.remove(pageOrientation);
                    mTotalProcessedPageOrientations++;
                }
            }
        }
        startProcessablePageOrientations();
        checkIsIssueReadyToBeOpened();
        checkForFinish();
    }

    /**
     * Posted so the listener runs on the constructing thread; the check is made when the post
     * runs, so a cancel in between suppresses it.
     */
    private void notifyIssueIsReadyToBeOpened(final Issue issue) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(shouldNotNotify()) {
                    return;
                }
                mListener.onIssueReadyToBeOpened(IssueProcessor.this, issue);
            }
        });
    }

    /**
     * Carries the final JSON bytes and whether any ad orientations were left unprocessed.
     */
    private void notifyDidSucceed(final Issue issue, final byte[] jsonData, final boolean hasUnprocessedAdPages) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorSuccess(IssueProcessor.this, issue, jsonData, hasUnprocessedAdPages);
            }
        });
    }

    private void notifyFailedWithError(final Exception error) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorFailure(IssueProcessor.this, error);
            }
        });
    }

    /**
     * Progress is a fraction from 0 to 1 of the first spread's required orientations.
     */
    private void notifyOfProgress(final float progress) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorProcessingProgress(IssueProcessor.this, progress);
            }
        });
    }

    private void notifyOfAdDownloadProgress(final long totalDownloadedByteCount, final long totalExpectedByteCount) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorAdDownloadProgress(IssueProcessor.this, totalDownloadedByteCount, totalExpectedByteCount);
            }
        });
    }

    private void notifyOfAdDownloadFinished() {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(shouldNotNotify()) {
                    return;
                }
                mListener.onIssueProcessorAdDownloadFinish(IssueProcessor.this);
            }
        });
    }

    /**
     * Deletes the partial JSON file unless the processor has been cancelled or has finished; the
     * result of delete is not checked.
     */
    public void removeTempFiles() {

        if (mCancelled || mDone) {
            return;
        }

        if (mPartialIssueJSONPath != null) {
            mPartialIssueJSONPath.delete();
        }
    }
}

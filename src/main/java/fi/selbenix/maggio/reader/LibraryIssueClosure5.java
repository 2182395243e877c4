/*
 * Relays the load events of one IssueLoadContext into state changes and notifications on a single
 * LibraryIssue. Every callback first checks that the reporting context is still the issue's
 * current mLoadContext and that the issue is not invalidated, so events from a replaced or
 * abandoned load are dropped. Most events are passed on as tasks on the issue's file system
 * executor, while response, cancellation and failure are handled inline. cleanupDownload resets
 * the shared download fields that the response handler writes.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.urldownload.SpeedTracker;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;

class LibraryIssueClosure5 implements IssueLoadContext.Listener {
    /**
     * Created lazily by the first accepted response and set back to null by cleanupDownload, so
     * one tracker spans a whole download, including its resumed parts.
     */
    SpeedTracker mSpeedTracker;
    final LibraryIssue mLibraryIssue;

    public LibraryIssueClosure5(LibraryIssue libraryIssue) {
        this.mLibraryIssue = libraryIssue;
    }

    /**
     * Must run on the main thread, which the assertion enforces. It returns the issue's download
     * fields to their starting values; the expected total becomes -1 while the byte counters
     * become 0.
     */
    final void cleanupDownload() {
        Assertions.assertMainThread();
        // Clearing the context reference first makes every later callback from the old context
        // fail the identity check in each listener method.
        this.mLibraryIssue.mLoadContext = null;
        this.mLibraryIssue.mExternalState.setHasDownloadBegun(false);
        this.mLibraryIssue.mExternalState.setBytesDownloadedBeforeResume(0L);
        this.mLibraryIssue.mExternalState.setTotalBytesDownloaded(0L);
        this.mLibraryIssue.mExternalState.setExpectedTotalBytes(-1L);
        this.mLibraryIssue.mExternalState.setProcessingProgress(0.0f);
        this.mLibraryIssue.mInternalState = null;
        this.mSpeedTracker = null;
    }

    /**
     * Shared by the started and resumed callbacks, which differ only in the flag; the boxed
     * Boolean is handed unchanged to the executor task.
     */
    private void issueLoadContextStartedOrResumedDownload(IssueLoadContext loadContext, Boolean resumed) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            this.mLibraryIssue.mFileSystemExecutor.execute(new LibraryIssueClosure5x4(this, loadContext, resumed));
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public DataProcessor issueLoadContextDataProcessor(IssueLoadContext loadContext, boolean readingHint) {
        LibraryIssue.LoadDelegate loadDelegate;
        // Returns null when the context is stale, the issue is invalidated or no load delegate is
        // set; otherwise the delegate chooses the processor for this issue and reading hint.
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated && (loadDelegate = this.mLibraryIssue.mLoadDelegate) != null) {
            return loadDelegate.dataProcessorForLibraryIssue(this.mLibraryIssue, readingHint);
        }
        return null;
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextDownloadComplete(IssueLoadContext loadContext) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            this.mLibraryIssue.mFileSystemExecutor.execute(new LibraryIssueClosure5x5(this, loadContext));
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextFinishedExtracting(IssueLoadContext loadContext) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            this.mLibraryIssue.mFileSystemExecutor.execute(new LibraryIssueClosure5x2(this, loadContext));
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextFinishedProcessing(IssueLoadContext loadContext, Issue issue, byte[] serializedIssue, boolean hasUnprocessedAdPages) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            this.mLibraryIssue.mFileSystemExecutor.execute(new LibraryIssueClosure5x3(this, loadContext, serializedIssue, hasUnprocessedAdPages, issue));
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextIssueReadyToBeOpened(IssueLoadContext loadContext, Issue issue) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            this.mLibraryIssue.mFileSystemExecutor.execute(new LibraryIssueClosure5x9(this, loadContext, issue));
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextLoadCancelled(IssueLoadContext loadContext) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            // Cancellation is only posted here; unlike failure, no download state is reset inside
            // this method.
            this.mLibraryIssue.postLoadCancelled();
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextLoadFailed(IssueLoadContext loadContext, Exception e) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            // Cleanup runs before the state change and the notifications, so anything they trigger
            // already sees the cleared context and zeroed counters.
            cleanupDownload();
            this.mLibraryIssue.mExternalState.setState(LibraryIssue.LoadState.State.INITIALIZED);
            // The issue is passed as null alongside the exception, and the final flag is false, to
            // end the preparation phase.
            this.mLibraryIssue.onPreparationEnded(null, e, false);
            this.mLibraryIssue.postLoadFailed(e);
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextLoadSucceeded(IssueLoadContext loadContext) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            this.mLibraryIssue.mFileSystemExecutor.execute(new LibraryIssueClosure5x1(this, loadContext));
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextMetadataDownloaded(IssueLoadContext loadContext) {
        // The metadata event passes the same check as the other callbacks but triggers no action.
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextProgressedDownload(IssueLoadContext loadContext, long bytesReceived, long bytesExpected) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            // The task's constructor takes the expected size before the received count, the
            // reverse of this callback's parameter order.
            this.mLibraryIssue.mFileSystemExecutor.execute(new LibraryIssueClosure5x7(this, loadContext, bytesExpected, bytesReceived));
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextProgressedProcessing(IssueLoadContext loadContext, float progress) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            this.mLibraryIssue.mFileSystemExecutor.execute(new LibraryIssueClosure5x8(this, loadContext, progress));
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext loadContext, long requiredDownloadSize) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            this.mLibraryIssue.mFileSystemExecutor.execute(new LibraryIssueClosure5x6(this, loadContext, requiredDownloadSize));
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextReceivedResponse(IssueLoadContext loadContext, boolean didResume, long resumeOffset) {
        if (this.mLibraryIssue.mLoadContext == loadContext && !this.mLibraryIssue.mInvalidated) {
            // Reused if a tracker already exists, so a second response, such as one after a
            // resume, keeps the existing tracker.
            if (this.mSpeedTracker == null) {
                this.mSpeedTracker = new SpeedTracker();
            }
            // Records where the server continued from; for example, a resume at offset 4000 stores
            // 4000 here, separately from the running total of bytes downloaded.
            this.mLibraryIssue.mExternalState.setBytesDownloadedBeforeResume(resumeOffset);
            this.mLibraryIssue.postDownloadReceivedResponse(didResume, resumeOffset);
        }
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextResumedDownload(IssueLoadContext loadContext) {
        // Resumed downloads pass true so the task can tell them apart from fresh starts.
        issueLoadContextStartedOrResumedDownload(loadContext, true);
    }

    @Override // fi.selbenix.maggio.reader.loading.IssueLoadContext.Listener
    public void issueLoadContextStartedDownload(IssueLoadContext loadContext) {
        // Fresh starts pass false through the same stale-context and invalidation check.
        issueLoadContextStartedOrResumedDownload(loadContext, false);
    }
}

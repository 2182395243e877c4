package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;

class LibraryIssueClosure5x6 implements Runnable {
    final LibraryIssue$5 owner;
    final IssueLoadContext loadContext;
    final long requiredArchiveDownloadSize;

    public LibraryIssueClosure5x6(LibraryIssue$5 owner, IssueLoadContext loadContext, long requiredArchiveDownloadSize) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.requiredArchiveDownloadSize = requiredArchiveDownloadSize;
    }

    public void run() {
        if (this.owner.this$0.mLoadContext == this.loadContext && !this.owner.this$0.mInvalidated) {
            if (this.owner.this$0.mInternalState.getArchiveDownloadSize() <= 0L) {
                this.owner.this$0.mInternalState.setArchiveDownloadSize(this.requiredArchiveDownloadSize);
            }

            if (this.owner.this$0.mInternalState.getExpectedTotalBytes() <= 0L) {
                this.owner.this$0.mInternalState.setExpectedTotalBytes(this.owner.this$0.mInternalState.getArchiveDownloadSize());
            }

            this.owner.this$0.saveState();
            this.owner.this$0.mCallbackHandler.post(new LibraryIssueClosure5x6x1(this));
        }

    }
}

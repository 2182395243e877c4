package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;

class LibraryIssueClosure5x7 implements Runnable {
    final LibraryIssue$5 owner;
    final IssueLoadContext loadContext;
    final long expectedTotalBytes;
    final long downloadedBytes;

    public LibraryIssueClosure5x7(LibraryIssue$5 owner, IssueLoadContext loadContext, long expectedTotalBytes, long downloadedBytes) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.expectedTotalBytes = expectedTotalBytes;
        this.downloadedBytes = downloadedBytes;
    }

    public void run() {
        if (this.owner.this$0.mLoadContext == this.loadContext && !this.owner.this$0.mInvalidated) {
            if (this.expectedTotalBytes > 0L && this.expectedTotalBytes != this.owner.this$0.mInternalState.getExpectedTotalBytes()) {
                this.owner.this$0.mInternalState.setExpectedTotalBytes(this.expectedTotalBytes);
                this.owner.this$0.saveState();
            }

            this.owner.this$0.mCallbackHandler.post(new LibraryIssueClosure5x7x1(this));
        }

    }
}

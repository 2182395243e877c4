package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;

class LibraryIssueClosure5x8 implements Runnable {
    final LibraryIssue$5 owner;
    final IssueLoadContext loadContext;
    final float processingProgress;

    public LibraryIssueClosure5x8(LibraryIssue$5 owner, IssueLoadContext loadContext, float processingProgress) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.processingProgress = processingProgress;
    }

    public void run() {
        if (this.owner.this$0.mLoadContext == this.loadContext && !this.owner.this$0.mInvalidated) {
            this.owner.this$0.mInternalState.setProcessingProgress(this.processingProgress);
            this.owner.this$0.mCallbackHandler.post(new LibraryIssueClosure5x8x1(this));
        }

    }
}

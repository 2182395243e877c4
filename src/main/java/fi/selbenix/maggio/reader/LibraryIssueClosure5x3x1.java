package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x3x1 implements Runnable {
    final LibraryIssueClosure5x3 parent;

    public LibraryIssueClosure5x3x1(LibraryIssueClosure5x3 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.this$0.mLoadContext == this.parent.loadContext && !this.parent.owner.this$0.mInvalidated) {
            this.parent.owner.this$0.mExternalState.setMandatoryPagesProcessed(true);
            this.parent.owner.this$0.mExternalState.setHasUnprocessedAdPages(this.parent.hasUnprocessedAdPages);
            this.parent.owner.this$0.mExternalState.setDoneProcessing(true);
            if (this.parent.owner.this$0.mIssue != null && this.parent.owner.this$0.mIssue != this.parent.issue) {
                throw new IllegalStateException("Issue instances don\'t match");
            } else {
                LibraryIssue.updateStateAfterEvent(this.parent.owner.this$0.mExternalState);
                this.parent.owner.this$0.postProcessingCompleted();
            }
        }

    }
}

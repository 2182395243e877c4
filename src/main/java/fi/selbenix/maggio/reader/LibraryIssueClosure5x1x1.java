package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x1x1 implements Runnable {
    final LibraryIssueClosure5x1 parent;

    public LibraryIssueClosure5x1x1(LibraryIssueClosure5x1 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.this$0.mLoadContext == this.parent.loadContext && !this.parent.owner.this$0.mInvalidated) {
            this.parent.owner.this$0.mExternalState.setMandatoryPagesProcessed(true);
            this.parent.owner.this$0.mExternalState.setState(LibraryIssue.LoadState.State.PROCESSED);
            LibraryIssue$5 owner = this.parent.owner;
            owner.mSpeedTracker = null;
            this.parent.owner.cleanupDownload();
            this.parent.owner.this$0.postLoadSucceeded();
        }

    }
}

package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x5x1 implements Runnable {
    final LibraryIssueClosure5x5 parent;

    public LibraryIssueClosure5x5x1(LibraryIssueClosure5x5 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.this$0.mLoadContext == this.parent.loadContext && !this.parent.owner.this$0.mInvalidated) {
            this.parent.owner.this$0.mExternalState.setDoneDownloading(true);
            LibraryIssue.updateStateAfterEvent(this.parent.owner.this$0.mExternalState);
            this.parent.owner.this$0.postDownloadCompleted();
        }

    }
}

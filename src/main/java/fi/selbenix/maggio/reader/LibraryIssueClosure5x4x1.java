package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x4x1 implements Runnable {
    final LibraryIssueClosure5x4 parent;

    public LibraryIssueClosure5x4x1(LibraryIssueClosure5x4 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.this$0.mLoadContext == this.parent.loadContext && !this.parent.owner.this$0.mInvalidated) {
            this.parent.owner.this$0.mExternalState.setHasDownloadBegun(true);
            if (this.parent.resumed.booleanValue()) {
                this.parent.owner.this$0.postResumedDownload();
            } else {
                this.parent.owner.this$0.postStartedDownload();
            }
        }

    }
}

package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x8x1 implements Runnable {
    final LibraryIssueClosure5x8 parent;

    public LibraryIssueClosure5x8x1(LibraryIssueClosure5x8 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.this$0.mLoadContext == this.parent.loadContext && !this.parent.owner.this$0.mInvalidated) {
            this.parent.owner.this$0.mExternalState.setProcessingProgress(this.parent.processingProgress);
        }

    }
}

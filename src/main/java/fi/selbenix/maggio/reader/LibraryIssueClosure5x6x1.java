package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x6x1 implements Runnable {
    final LibraryIssueClosure5x6 parent;

    public LibraryIssueClosure5x6x1(LibraryIssueClosure5x6 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.this$0.mLoadContext == this.parent.loadContext && !this.parent.owner.this$0.mInvalidated) {
            if (this.parent.owner.this$0.mExternalState.getArchiveDownloadSize() <= 0L) {
                this.parent.owner.this$0.mExternalState.setArchiveDownloadSize(this.parent.requiredArchiveDownloadSize);
            }

            if (this.parent.owner.this$0.mExternalState.getExpectedTotalBytes() <= 0L) {
                this.parent.owner.this$0.mExternalState.setExpectedTotalBytes(this.parent.owner.this$0.mExternalState.getArchiveDownloadSize());
            }

            this.parent.owner.this$0.postDownloadReceivedRequiredArchieDownloadSize(this.parent.requiredArchiveDownloadSize);
        }

    }
}

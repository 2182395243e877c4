/*
 * Finishes a successful load on the queued side. If the issue still belongs to the same load and
 * is not invalidated, it marks the external state as having its mandatory pages processed and as
 * PROCESSED, drops the owner's speed tracker, cleans up the download and posts load success.
 */
package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x1x1 implements Runnable {
    final LibraryIssueClosure5x1 parent;

    public LibraryIssueClosure5x1x1(LibraryIssueClosure5x1 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.mLibraryIssue.mLoadContext == this.parent.loadContext && !this.parent.owner.mLibraryIssue.mInvalidated) {
            this.parent.owner.mLibraryIssue.mExternalState.setMandatoryPagesProcessed(true);
            this.parent.owner.mLibraryIssue.mExternalState.setState(LibraryIssue.LoadState.State.PROCESSED);
            LibraryIssueClosure5 owner = this.parent.owner;
            // Clearing the tracker means a later download starts measuring speed from scratch,
            // because LibraryIssueClosure5x7x1 creates a new one when it finds null.
            owner.mSpeedTracker = null;
            this.parent.owner.cleanupDownload();
            this.parent.owner.mLibraryIssue.postLoadSucceeded();
        }

    }
}

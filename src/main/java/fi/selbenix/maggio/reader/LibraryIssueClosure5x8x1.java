/*
 * Copies the parent's processing progress into the external state; no event is posted for the
 * change.
 */
package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x8x1 implements Runnable {
    final LibraryIssueClosure5x8 parent;

    public LibraryIssueClosure5x8x1(LibraryIssueClosure5x8 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.mLibraryIssue.mLoadContext == this.parent.loadContext && !this.parent.owner.mLibraryIssue.mInvalidated) {
            this.parent.owner.mLibraryIssue.mExternalState.setProcessingProgress(this.parent.processingProgress);
        }

    }
}

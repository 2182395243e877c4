/*
 * Sets done-downloading on the external state, refreshes the derived state through
 * updateStateAfterEvent and then posts download completion, in that order, so listeners see the
 * updated state.
 */
package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x5x1 implements Runnable {
    final LibraryIssueClosure5x5 parent;

    public LibraryIssueClosure5x5x1(LibraryIssueClosure5x5 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.mLibraryIssue.mLoadContext == this.parent.loadContext && !this.parent.owner.mLibraryIssue.mInvalidated) {
            this.parent.owner.mLibraryIssue.mExternalState.setDoneDownloading(true);
            LibraryIssue.updateStateAfterEvent(this.parent.owner.mLibraryIssue.mExternalState);
            this.parent.owner.mLibraryIssue.postDownloadCompleted();
        }

    }
}

/*
 * Copies the processing results into the external state on the callback handler. It then refreshes
 * the derived state and posts processing completion, but only if the issue's held Issue instance
 * agrees with the one that was processed.
 */
package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x3x1 implements Runnable {
    final LibraryIssueClosure5x3 parent;

    public LibraryIssueClosure5x3x1(LibraryIssueClosure5x3 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.mLibraryIssue.mLoadContext == this.parent.loadContext && !this.parent.owner.mLibraryIssue.mInvalidated) {
            this.parent.owner.mLibraryIssue.mExternalState.setMandatoryPagesProcessed(true);
            this.parent.owner.mLibraryIssue.mExternalState.setHasUnprocessedAdPages(this.parent.hasUnprocessedAdPages);
            this.parent.owner.mLibraryIssue.mExternalState.setDoneProcessing(true);
            // A null mIssue passes. A different instance throws IllegalStateException after the
            // three external flags above are already set, so updateStateAfterEvent and
            // postProcessingCompleted are skipped.
            if (this.parent.owner.mLibraryIssue.mIssue != null && this.parent.owner.mLibraryIssue.mIssue != this.parent.issue) {
                throw new IllegalStateException("Issue instances don\'t match");
            } else {
                LibraryIssue.updateStateAfterEvent(this.parent.owner.mLibraryIssue.mExternalState);
                this.parent.owner.mLibraryIssue.postProcessingCompleted();
            }
        }

    }
}

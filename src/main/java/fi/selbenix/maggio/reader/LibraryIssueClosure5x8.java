/*
 * Stores the reported processing progress in the internal state for the current load and queues
 * LibraryIssueClosure5x8x1 to mirror it into the external state.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;

class LibraryIssueClosure5x8 implements Runnable {
    final LibraryIssueClosure5 owner;
    final IssueLoadContext loadContext;
    final float processingProgress;

    public LibraryIssueClosure5x8(LibraryIssueClosure5 owner, IssueLoadContext loadContext, float processingProgress) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.processingProgress = processingProgress;
    }

    public void run() {
        if (this.owner.mLibraryIssue.mLoadContext == this.loadContext && !this.owner.mLibraryIssue.mInvalidated) {
            // Unlike the other step closures, this does not call saveState, so the progress value
            // is held in memory only.
            this.owner.mLibraryIssue.mInternalState.setProcessingProgress(this.processingProgress);
            this.owner.mLibraryIssue.mCallbackHandler.post(new LibraryIssueClosure5x8x1(this));
        }

    }
}

/*
 * Records that extraction finished for the current load. It sets done-extracting in the internal
 * state, saves that state and lets the issue check whether the downloaded archive can be deleted.
 * It then queues LibraryIssueClosure5x2x1 on mCallbackHandler to copy the flag into the external
 * state.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;

class LibraryIssueClosure5x2 implements Runnable {
    final LibraryIssueClosure5 owner;
    final IssueLoadContext loadContext;

    public LibraryIssueClosure5x2(LibraryIssueClosure5 owner, IssueLoadContext loadContext) {
        this.owner = owner;
        this.loadContext = loadContext;
    }

    public void run() {
        // Comparing load contexts by identity makes a closure left over from an earlier or
        // invalidated load do nothing.
        if (this.owner.mLibraryIssue.mLoadContext == this.loadContext && !this.owner.mLibraryIssue.mInvalidated) {
            this.owner.mLibraryIssue.mInternalState.setDoneExtracting(true);
            this.owner.mLibraryIssue.saveState();
            this.owner.mLibraryIssue.checkForDeletingDownloadedArchiveFromState(this.owner.mLibraryIssue.mInternalState);
            this.owner.mLibraryIssue.mCallbackHandler.post(new LibraryIssueClosure5x2x1(this));
        }

    }
}

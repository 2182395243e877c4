/*
 * Marks in the internal state that the download has begun for the current load. It then queues
 * LibraryIssueClosure5x4x1, which mirrors the flag and announces either a started or a resumed
 * download.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;

class LibraryIssueClosure5x4 implements Runnable {
    final LibraryIssueClosure5 owner;
    final IssueLoadContext loadContext;
    /**
     * Boxed, but it is unboxed with booleanValue in LibraryIssueClosure5x4x1, so a null value
     * there throws NullPointerException.
     */
    final Boolean resumed;

    public LibraryIssueClosure5x4(LibraryIssueClosure5 owner, IssueLoadContext loadContext, Boolean resumed) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.resumed = resumed;
    }

    public void run() {
        if (this.owner.mLibraryIssue.mLoadContext == this.loadContext && !this.owner.mLibraryIssue.mInvalidated) {
            this.owner.mLibraryIssue.mInternalState.setHasDownloadBegun(true);
            this.owner.mLibraryIssue.mCallbackHandler.post(new LibraryIssueClosure5x4x1(this));
        }

    }
}

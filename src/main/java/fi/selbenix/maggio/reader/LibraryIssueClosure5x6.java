/*
 * Fills in size information for the current load. It writes them into the internal state only
 * where they are still unset (zero or negative), saves the state and queues
 * LibraryIssueClosure5x6x1.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;

class LibraryIssueClosure5x6 implements Runnable {
    final LibraryIssueClosure5 owner;
    final IssueLoadContext loadContext;
    final long requiredArchiveDownloadSize;

    public LibraryIssueClosure5x6(LibraryIssueClosure5 owner, IssueLoadContext loadContext, long requiredArchiveDownloadSize) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.requiredArchiveDownloadSize = requiredArchiveDownloadSize;
    }

    public void run() {
        if (this.owner.mLibraryIssue.mLoadContext == this.loadContext && !this.owner.mLibraryIssue.mInvalidated) {
            // Example: stored size 0 and required size 5000 gives 5000. A stored positive size,
            // say 4000, is kept, and the argument is ignored.
            if (this.owner.mLibraryIssue.mInternalState.getArchiveDownloadSize() <= 0L) {
                this.owner.mLibraryIssue.mInternalState.setArchiveDownloadSize(this.requiredArchiveDownloadSize);
            }

            // Falls back to the archive size just settled above, so with the example values the
            // expected total also becomes 5000 unless it was already positive.
            if (this.owner.mLibraryIssue.mInternalState.getExpectedTotalBytes() <= 0L) {
                this.owner.mLibraryIssue.mInternalState.setExpectedTotalBytes(this.owner.mLibraryIssue.mInternalState.getArchiveDownloadSize());
            }

            this.owner.mLibraryIssue.saveState();
            this.owner.mLibraryIssue.mCallbackHandler.post(new LibraryIssueClosure5x6x1(this));
        }

    }
}

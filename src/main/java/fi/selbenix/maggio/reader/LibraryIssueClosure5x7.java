/*
 * Handles a download progress report for the current load. It saves a changed, positive expected
 * total in the internal state and then queues LibraryIssueClosure5x7x1 to update speed and byte
 * counts outward.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;

class LibraryIssueClosure5x7 implements Runnable {
    final LibraryIssueClosure5 owner;
    final IssueLoadContext loadContext;
    final long expectedTotalBytes;
    final long downloadedBytes;

    public LibraryIssueClosure5x7(LibraryIssueClosure5 owner, IssueLoadContext loadContext, long expectedTotalBytes, long downloadedBytes) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.expectedTotalBytes = expectedTotalBytes;
        this.downloadedBytes = downloadedBytes;
    }

    public void run() {
        if (this.owner.mLibraryIssue.mLoadContext == this.loadContext && !this.owner.mLibraryIssue.mInvalidated) {
            // Example: a report of 8000 against a stored 5000 saves 8000. A report of 0 or 8000
            // again writes nothing, so repeated progress reports avoid saveState calls.
            if (this.expectedTotalBytes > 0L && this.expectedTotalBytes != this.owner.mLibraryIssue.mInternalState.getExpectedTotalBytes()) {
                this.owner.mLibraryIssue.mInternalState.setExpectedTotalBytes(this.expectedTotalBytes);
                this.owner.mLibraryIssue.saveState();
            }

            this.owner.mLibraryIssue.mCallbackHandler.post(new LibraryIssueClosure5x7x1(this));
        }

    }
}

/*
 * Fills in unset download sizes on the issue's external state, then reports the required archive
 * size. It only acts while the issue keeps this load context and is not invalidated.
 */
package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x6x1 implements Runnable {
    final LibraryIssueClosure5x6 parent;

    public LibraryIssueClosure5x6x1(LibraryIssueClosure5x6 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.mLibraryIssue.mLoadContext == this.parent.loadContext && !this.parent.owner.mLibraryIssue.mInvalidated) {
            // Zero or negative counts as unset, so an existing positive size is kept.
            if (this.parent.owner.mLibraryIssue.mExternalState.getArchiveDownloadSize() <= 0L) {
                this.parent.owner.mLibraryIssue.mExternalState.setArchiveDownloadSize(this.parent.requiredArchiveDownloadSize);
            }

            // This runs after the archive-size default. If both start at zero and the required
            // size is 500, expected total bytes also becomes 500.
            if (this.parent.owner.mLibraryIssue.mExternalState.getExpectedTotalBytes() <= 0L) {
                this.parent.owner.mLibraryIssue.mExternalState.setExpectedTotalBytes(this.parent.owner.mLibraryIssue.mExternalState.getArchiveDownloadSize());
            }

            this.parent.owner.mLibraryIssue.postDownloadReceivedRequiredArchiveDownloadSize(this.parent.requiredArchiveDownloadSize);
        }

    }
}

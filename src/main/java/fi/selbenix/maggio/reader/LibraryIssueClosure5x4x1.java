/*
 * Sets has-download-begun on the external state and posts a resumed-download event when the
 * parent's resumed flag is true, otherwise a started-download event.
 */
package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x4x1 implements Runnable {
    final LibraryIssueClosure5x4 parent;

    public LibraryIssueClosure5x4x1(LibraryIssueClosure5x4 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.mLibraryIssue.mLoadContext == this.parent.loadContext && !this.parent.owner.mLibraryIssue.mInvalidated) {
            this.parent.owner.mLibraryIssue.mExternalState.setHasDownloadBegun(true);
            if (this.parent.resumed.booleanValue()) {
                this.parent.owner.mLibraryIssue.postResumedDownload();
            } else {
                this.parent.owner.mLibraryIssue.postStartedDownload();
            }
        }

    }
}

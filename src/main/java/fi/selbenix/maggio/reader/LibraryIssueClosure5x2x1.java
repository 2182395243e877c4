/*
 * Mirrors the done-extracting flag into the external state on the callback handler, then lets
 * LibraryIssue.updateStateAfterEvent recompute the externally visible state from the updated
 * flags.
 */
package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x2x1 implements Runnable {
    final LibraryIssueClosure5x2 parent;

    public LibraryIssueClosure5x2x1(LibraryIssueClosure5x2 parent) {
        this.parent = parent;
    }

    public void run() {
        // Checked again because the issue may have changed load context or been invalidated after
        // the parent posted this.
        if (this.parent.owner.mLibraryIssue.mLoadContext == this.parent.loadContext && !this.parent.owner.mLibraryIssue.mInvalidated) {
            this.parent.owner.mLibraryIssue.mExternalState.setDoneExtracting(true);
            LibraryIssue.updateStateAfterEvent(this.parent.owner.mLibraryIssue.mExternalState);
        }

    }
}

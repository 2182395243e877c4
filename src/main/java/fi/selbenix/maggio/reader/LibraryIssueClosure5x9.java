/*
 * Records for the current load that the mandatory pages are processed, saves that state and queues
 * LibraryIssueClosure5x9x1 with the resulting Issue.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;

class LibraryIssueClosure5x9 implements Runnable {
    final LibraryIssueClosure5 owner;
    final IssueLoadContext loadContext;
    final Issue issue;

    public LibraryIssueClosure5x9(LibraryIssueClosure5 owner, IssueLoadContext loadContext, Issue issue) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.issue = issue;
    }

    public void run() {
        if (this.owner.mLibraryIssue.mLoadContext == this.loadContext && !this.owner.mLibraryIssue.mInvalidated) {
            this.owner.mLibraryIssue.mInternalState.setMandatoryPagesProcessed(true);
            this.owner.mLibraryIssue.saveState();
            this.owner.mLibraryIssue.mCallbackHandler.post(new LibraryIssueClosure5x9x1(this));
        }

    }
}

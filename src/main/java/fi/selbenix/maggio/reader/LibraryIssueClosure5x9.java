package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;

class LibraryIssueClosure5x9 implements Runnable {
    final LibraryIssue$5 owner;
    final IssueLoadContext loadContext;
    final Issue issue;

    public LibraryIssueClosure5x9(LibraryIssue$5 owner, IssueLoadContext loadContext, Issue issue) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.issue = issue;
    }

    public void run() {
        if (this.owner.this$0.mLoadContext == this.loadContext && !this.owner.this$0.mInvalidated) {
            this.owner.this$0.mInternalState.setMandatoryPagesProcessed(true);
            this.owner.this$0.saveState();
            this.owner.this$0.mCallbackHandler.post(new LibraryIssueClosure5x9x1(this));
        }

    }
}

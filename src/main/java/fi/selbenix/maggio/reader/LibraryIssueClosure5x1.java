package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;

class LibraryIssueClosure5x1 implements Runnable {
    final LibraryIssue$5 owner;
    final IssueLoadContext loadContext;

    public LibraryIssueClosure5x1(LibraryIssue$5 owner, IssueLoadContext loadContext) {
        this.owner = owner;
        this.loadContext = loadContext;
    }

    public void run() {
        if (this.owner.this$0.mLoadContext == this.loadContext && !this.owner.this$0.mInvalidated) {
            this.owner.this$0.mInternalState.setMandatoryPagesProcessed(true);
            this.owner.this$0.saveState();
            this.owner.this$0.mCallbackHandler.post(new LibraryIssueClosure5x1x1(this));
        }

    }
}

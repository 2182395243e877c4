package fi.selbenix.maggio.reader;

import fi.selbenix.maggio.reader.loading.IssueLoadContext;

class LibraryIssueClosure5x4 implements Runnable {
    final LibraryIssue$5 owner;
    final IssueLoadContext loadContext;
    final Boolean resumed;

    public LibraryIssueClosure5x4(LibraryIssue$5 owner, IssueLoadContext loadContext, Boolean resumed) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.resumed = resumed;
    }

    public void run() {
        if (this.owner.this$0.mLoadContext == this.loadContext && !this.owner.this$0.mInvalidated) {
            this.owner.this$0.mInternalState.setHasDownloadBegun(true);
            this.owner.this$0.mCallbackHandler.post(new LibraryIssueClosure5x4x1(this));
        }

    }
}

package fi.selbenix.maggio.reader;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;

import java.io.File;
import java.io.IOException;

class LibraryIssueClosure5x5 implements Runnable {
    final LibraryIssue$5 owner;
    final IssueLoadContext loadContext;

    public LibraryIssueClosure5x5(LibraryIssue$5 owner, IssueLoadContext loadContext) {
        this.owner = owner;
        this.loadContext = loadContext;
    }

    public void run() {
        if (this.owner.this$0.mLoadContext == this.loadContext && !this.owner.this$0.mInvalidated) {
            this.owner.this$0.mInternalState.setDoneDownloading(true);
            this.owner.this$0.saveState();
            this.owner.this$0.checkForDeletingDownloadedArchiveFromState(this.owner.this$0.mInternalState);
            File file = new File(this.owner.this$0.mBasePath, "readyToBePreparedForPresentation");

            try {
                if (!file.exists() && !file.createNewFile()) {
                    Log.error("Unable to create readyToBePreparedForPresentation file");
                }
            } catch (IOException e) {
                Log.error("Error creating readyToBePreparedForPresentation file:" + e);
            }

            this.owner.this$0.mCallbackHandler.post(new LibraryIssueClosure5x5x1(this));
        }

    }
}

/*
 * Records that the download finished for the current load. It sets and saves done-downloading,
 * checks whether the downloaded archive can be deleted and creates a marker file in the issue's
 * base path. It then queues LibraryIssueClosure5x5x1 to update the external state.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;

import java.io.File;
import java.io.IOException;

class LibraryIssueClosure5x5 implements Runnable {
    final LibraryIssueClosure5 owner;
    final IssueLoadContext loadContext;

    public LibraryIssueClosure5x5(LibraryIssueClosure5 owner, IssueLoadContext loadContext) {
        this.owner = owner;
        this.loadContext = loadContext;
    }

    public void run() {
        if (this.owner.mLibraryIssue.mLoadContext == this.loadContext && !this.owner.mLibraryIssue.mInvalidated) {
            this.owner.mLibraryIssue.mInternalState.setDoneDownloading(true);
            this.owner.mLibraryIssue.saveState();
            this.owner.mLibraryIssue.checkForDeletingDownloadedArchiveFromState(this.owner.mLibraryIssue.mInternalState);
            // The marker is an empty file named readyToBePreparedForPresentation, created only
            // after the state above has been saved.
            File file = new File(this.owner.mLibraryIssue.mBasePath, "readyToBePreparedForPresentation");

            try {
                // An existing marker is kept as is. A failure to create it, here or in the catch
                // below, is only logged.
                if (!file.exists() && !file.createNewFile()) {
                    Log.error("Unable to create readyToBePreparedForPresentation file");
                }
            } catch (IOException e) {
                Log.error("Error creating readyToBePreparedForPresentation file:" + e);
            }

            // Posted whether or not the marker could be created.
            this.owner.mLibraryIssue.mCallbackHandler.post(new LibraryIssueClosure5x5x1(this));
        }

    }
}

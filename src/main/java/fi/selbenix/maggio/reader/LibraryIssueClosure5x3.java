/*
 * Saves the processed issue's JSON for the current load, then records in the internal state that
 * mandatory pages are processed, whether ad pages remain and that processing is done. It saves
 * that state and queues LibraryIssueClosure5x3x1 to mirror the flags outward. If the write throws
 * an IOException, it logs the error, abandons the write and reports the load as failed through the
 * owner instead.
 */
package fi.selbenix.maggio.reader;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.util.IOUtils;


import java.io.FileOutputStream;
import java.io.IOException;

class LibraryIssueClosure5x3 implements Runnable {
    final LibraryIssueClosure5 owner;
    final IssueLoadContext loadContext;
    /**
     * Already-serialized issue JSON, written to disk exactly as given.
     */
    final byte[] jsonData;
    final boolean hasUnprocessedAdPages;
    final Issue issue;

    public LibraryIssueClosure5x3(LibraryIssueClosure5 owner, IssueLoadContext loadContext, byte[] jsonData, boolean hasUnprocessedAdPages, Issue issue) {
        this.owner = owner;
        this.loadContext = loadContext;
        this.jsonData = jsonData;
        this.hasUnprocessedAdPages = hasUnprocessedAdPages;
        this.issue = issue;
    }

    public void run() {
        if (this.owner.mLibraryIssue.mLoadContext == this.loadContext && !this.owner.mLibraryIssue.mInvalidated) {
            AtomicFile file = new AtomicFile(this.owner.mLibraryIssue.getIssueJSONFile());
            FileOutputStream stream = null;

            try {
                // AtomicFile writes to a separate file and replaces the target only in
                // finishWrite, so an interrupted write does not leave a half-written issue.json in
                // place.
                stream = file.startWrite();
                stream.write(this.jsonData);
                file.finishWrite(stream);
                // These flags are set only after finishWrite returns, so state saved here marks
                // processing as done only once the JSON has been committed.
                this.owner.mLibraryIssue.mInternalState.setMandatoryPagesProcessed(true);
                this.owner.mLibraryIssue.mInternalState.setHasUnprocessedAdPages(this.hasUnprocessedAdPages);
                this.owner.mLibraryIssue.mInternalState.setDoneProcessing(true);
                this.owner.mLibraryIssue.saveState();
                this.owner.mLibraryIssue.mCallbackHandler.post(new LibraryIssueClosure5x3x1(this));
            } catch (IOException e) {
                Log.error("Failed saving issue.json to disk", e);
                IOUtils.failSilently(file, stream);
                file.failWrite(stream);
                // The IOException is wrapped in a new Exception for the failure report, and no
                // follow-up closure is posted on this path.
                this.owner.issueLoadContextLoadFailed(this.loadContext, new Exception(e));
            }
        }

    }
}

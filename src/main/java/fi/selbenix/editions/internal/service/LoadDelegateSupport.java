/*
 * Implements the LibraryIssue.LoadDelegate callbacks by logging each event, and keeps no state
 * between calls. Most callbacks write a debug line with the issue and any numbers passed in. A
 * load failure is logged as a warning with its exception, and a request for a data processor gets
 * null after a warning.
 */
package fi.selbenix.editions.internal.service;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.loading.DataProcessor;

class LoadDelegateSupport implements LibraryIssue.LoadDelegate {
    public LoadDelegateSupport() {}

    @Override
    public void libraryIssueReceivedResponse(LibraryIssue issue, boolean resuming, long resumeBytes) {
        // resumeBytes is logged as downloadedBytesBeforeResume; nothing here acts on a resumed
        // download.
        Log.debug("libraryIssueReceivedResponse: " + issue + ", downloadResumed: " + resuming +
                ", downloadedBytesBeforeResume: " + resumeBytes);
    }

    @Override
    public void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue issue, long size) {
        Log.debug("libraryIssueReceivedRequiredArchiveDownloadSize: " + issue + ", requredArchiveDownloadSize: " + size);
    }

    @Override
    public void libraryIssueResumedDownload(LibraryIssue issue) {
        Log.debug("libraryIssueResumedDownload: " + issue);
    }

    @Override
    public void libraryIssueStartedDownload(LibraryIssue issue) {
        Log.debug("libraryIssueStartedDownload: " + issue);
    }

    @Override
    public DataProcessor dataProcessorForLibraryIssue(LibraryIssue issue, boolean resuming) {
        // No DataProcessor is created here, and the null return is the same whether resuming is
        // true or false.
        Log.warn("dataProcessorForLibraryIssue, returning null DataProcessor");
        return null;
    }

    @Override
    public void libraryIssueDownloadProgressed(LibraryIssue issue, long alreadyDownloaded, long totalToDownload) {
        // Progress is logged as downloaded over total, so 512 and 2048 print as 512/2048; no
        // percentage is computed.
        Log.debug("libraryIssueDownloadProgressed: " + issue + ", downloadedBytes: " + alreadyDownloaded + "/" + totalToDownload);
    }

    @Override
    public void libraryIssueDownloadCompleted(LibraryIssue issue) {
        Log.debug("libraryIssueDownloadCompleted: " + issue);
    }

    @Override
    public void libraryIssueFinishedProcessing(LibraryIssue issue) {
        Log.debug("libraryIssueFinishedProcessing: " + issue);
    }

    @Override
    public void libraryIssueReadyForPresentationPreparation(LibraryIssue issue) {
        Log.debug("libraryIssueReadyForPresentationPreparation: " + issue);
    }

    @Override
    public void libraryIssueLoadSucceeded(LibraryIssue issue) {
        Log.debug("libraryIssueLoadSucceeded: " + issue);
    }

    @Override
    public void libraryIssueLoadFailed(LibraryIssue issue, Exception exception) {
        // The exception goes to Log.warn as a separate argument rather than being concatenated
        // into the message.
        Log.warn("libraryIssueLoadFailed: " + issue, exception);
    }

    @Override
    public void libraryIssueLoadCancelled(LibraryIssue issue) {
        Log.debug("libraryIssueLoadCancelled: " + issue);
    }
}

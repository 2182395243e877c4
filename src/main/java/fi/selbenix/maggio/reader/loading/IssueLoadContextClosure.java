/*
 * Receives callbacks from a metadata download and passes a successful result through three threads
 * before it reaches the shared IssueLoadContext. A finished download is first checked against the
 * context's expected metadata and archive versions. On the background executor the issue gets the
 * context's ID and is serialized to JSON. On the file-system executor the raw bytes and that JSON
 * are written atomically. Last, the context's state is updated and its listener and follow-up
 * checks run on the main thread. Each hop re-checks mCancelled, so cancelling stops the chain at
 * the next step.
 */
package fi.selbenix.maggio.reader.loading;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.util.IOUtils;


import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class IssueLoadContextClosure implements MetadataDownload.Listener {
    final IssueLoadContext context;

    public IssueLoadContextClosure(IssueLoadContext context) {
        this.context = context;
    }

    @Override
    public DataProcessor metadataDownloadDataProcessor(MetadataDownload download) {
        // A processor is requested from the context's listener only when the context says the
        // metadata needs processing, with true passed through to that listener; otherwise no
        // processor is supplied.
        if (context.mMetadataNeedsProcessing) {
            return context.mListener.issueLoadContextDataProcessor(context, true);
        } else {
            return null;
        }
    }

    @Override
    public void metadataDownloadDidFailWithError(MetadataDownload download, final Exception error) {
        Log.error("Metadata download failed.", error);
        // Clears the context's download reference before reporting the error, as the success path
        // does on the main thread.
        context.mMetadataDownload = null;
        context.failedWithError(error);
    }

    @Override
    public void metadataDownloadDidStart(MetadataDownload download) {}

    @Override
    public void metadataDownloadDidSucceed(MetadataDownload download, final byte[] bytes, final Issue issue) {
        // Both versions must equal the ones the context was set up with; a mismatch in either
        // fails the load and nothing is written to disk.
        if (issue.getMetadataVersion() != context.mMetadataVersion || issue.getPackageVersion() != context.mArchiveVersion) {
            // The versions don't match, so the contents can't be used.
            Log.error("Metadata and/or archive versions don't match: given " + context.mMetadataVersion + "/" + context.mArchiveVersion + ", got from issue " + issue.getMetadataVersion() + "/" + issue.getPackageVersion());
            context.failedWithError(new Exception("Metadata and/or archive versions don't match"));
            return;
        }

        context.mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (context.mCancelled) {
                    return;
                }

                JSONObject issueJSON;

                // The ID is set before serializing so the saved JSON carries the context's issue
                // ID.
                issue.setID(context.mIssueID);

                try {
                    issueJSON = issue.jsonRepresentation();
                } catch (JSONException exception) {
                    Log.error("Serializing issue JSON", exception);
                    context.failedWithError(new Exception(exception));
                    return;
                }

                final String json = issueJSON.toString();

                context.mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (context.mCancelled) {
                            return;
                        }

                        // The downloaded bytes are saved unchanged; a failure here is only logged
                        // and the load goes on, unlike the JSON write below.
                        AtomicFile xmlAtomicFile = new AtomicFile(context.mMetadataXMLPath);
                        FileOutputStream fileOutputStream = null;

                        try {
                            fileOutputStream = xmlAtomicFile.startWrite();
                            fileOutputStream.write(bytes);
                            xmlAtomicFile.finishWrite(fileOutputStream);
                        } catch (IOException exception) {
                            IOUtils.failSilently(xmlAtomicFile, fileOutputStream);
                            Log.error("Error writing metadata XML to path '" + context.mMetadataXMLPath + "'", exception);
                        }

                        // Failing to write the partial issue JSON ends the load with an error, so
                        // the main-thread step is never posted.
                        AtomicFile jsonAtomicFile = new AtomicFile(context.mPartialIssueJSONPath);

                        try {
                            fileOutputStream = jsonAtomicFile.startWrite();
                            fileOutputStream.write(json.getBytes());
                            jsonAtomicFile.finishWrite(fileOutputStream);
                        } catch (IOException exception) {
                            Log.error("Error writing partial issue JSON to path '" + context.mPartialIssueJSONPath + "'", exception);
                            IOUtils.failSilently(jsonAtomicFile, fileOutputStream);
                            context.failedWithError(new Exception(exception));
                            return;
                        }

                        // State changes happen on the main thread and only after the JSON write
                        // succeeded, so mMetadataDownloaded becomes true only once that file is on
                        // disk.
                        context.mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (context.mCancelled) {
                                    return;
                                }

                                context.mMetadataDownload = null;
                                context.mMetadataDownloaded = true;
                                context.mMetadataIssue = issue;
                                context.mMetadataIssue.setIssueBasePath(context.getExtractionDirectory());
                                context.mMetadataIssue.setAdsContainerPath(context.mAdsContainerDir);

                                // The listener hears of the download before the context runs its
                                // checks, in this order: starting the issue processor, reporting
                                // readiness to open, then reporting completion.
                                context.mListener.issueLoadContextMetadataDownloaded(context);
                                context.checkStartingIssueProcessor();

                                context.checkNotifyingIssueReadyToBeOpened();
                                context.checkNotifyingDownloadComplete();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void metadataDownloadProgressed(MetadataDownload download, long receivedLength, long expectedContentLength) {}
}

/*
 * Supplies a manifest to a completion, reusing one already saved at the destination path when
 * possible and otherwise downloading, parsing and saving it. start stores the completion and, on
 * the file system executor, tries to load the saved manifest. If none exists, the file download is
 * started from the callback queue with this object as its listener. A successful download is read
 * from its temporary file, which is then deleted. The text is parsed against the manifest's
 * directory URL and persisted, and success or failure is posted to the callback queue.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestParser;
import fi.selbenix.common.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

/**
 * Downloads only the Manifest
 * Observes the File download, signals if success or not
 * No thread is started by downloads. Doesn't own any queue, uses the ones provided.
 */
public class ManifestDownload implements FileDownloadListener, ManifestProvider {
    private final IFileDownload mManifestFileDownload;
    private final String mManifestUrl;
    private final String mDestinationPath;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private ManifestProvider.Completion mCompletion;
    /**
     * Set by cancel and checked only by start.
     */
    private boolean mCanceled = false;

    public ManifestDownload(IFileDownload manifestFileDownload, String manifestUrl, String destinationPath, Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mManifestFileDownload = manifestFileDownload;
        mManifestUrl = manifestUrl;
        mDestinationPath = destinationPath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Posts a null manifest with false to the callback queue. Does nothing if start never stored a
     * completion.
     */
    private void onFail() {
        if (mCompletion == null) {
            return;
        }

        mCallbackQueue.post(() -> {
            mCompletion.onComplete(null, false);
        });
    }

    /**
     * Posts the parsed or saved manifest with true to the callback queue, again only once a
     * completion is stored.
     */
    private void onSuccess(Manifest manifest) {
        if (mCompletion == null) {
            return;
        }

        mCallbackQueue.post(() -> {
            mCompletion.onComplete(manifest, true);
        });
    }

    // FileDownloadListener Protocol

    @Override
    public void onStart(IFileDownload download) {

    }

    @Override
    public void onDownloadProgress(IFileDownload download, long bytesDownloaded, long bytesSizeExpectation) {
    }

    @Override
    public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
        // This failure is reported directly on the thread that delivers the listener call, not
        // through the callback queue.
        if (mCompletion != null) {
            mCompletion.onComplete(null, false);
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, String tmpPath, int statusCode) {
        // Reading, parsing and writing run on the file system executor, off the thread that
        // delivered the callback.
        mFileSystemExecutor.execute(() -> {
            File downloadedManifestFile = new File(tmpPath);
            String downloadedDataString = Helpers.loadStringFromDisk(downloadedManifestFile);
            // A null or empty result fails before the delete below, leaving the temporary file in
            // place.
            if ((downloadedDataString == null) || (downloadedDataString.isEmpty())) {
                onFail();
                return;
            }
            if (!downloadedManifestFile.delete()) {
                Log.error("Failed deleting temporal file at path: " + tmpPath);
            }

            try {
                URI manifestUri = new URI(mManifestUrl);

                //Base URL of the directory holding the manifest
                String dirBaseUrl;
                // For example, a manifest path /a/manifest.json resolved with . gives a base
                // ending in /a/, while a path /a/b/ resolved with .. gives /a/.
                if (manifestUri.getPath().endsWith("/")) {
                    dirBaseUrl = manifestUri.resolve("..").toString();
                } else {
                    dirBaseUrl = manifestUri.resolve(".").toString();
                }

                Manifest manifest = ManifestParser.parseManifest(downloadedDataString, dirBaseUrl);
                if (manifest == null) {
                    Log.error("Unable to parse manifest");
                    onFail();
                    return;
                }

                // The raw text and its base URL are saved, not the parsed object. Success is
                // reported only if this write succeeds.
                boolean success = ManifestPersistence.writeManifestData(downloadedDataString, dirBaseUrl, mDestinationPath);
                if (success) {
                    onSuccess(manifest);
                } else {
                    onFail();
                }
            } catch (Exception e) {
                // Any exception, including a malformed manifest URL, ends in failure.
                e.printStackTrace();
                onFail();
            }
        });
    }

    // ManifestProvider Protocol

    @Override
    public void cancel() {
        mCanceled = true;
        mManifestFileDownload.cancel();
    }

    private void checkForExistingDownloadedManifest() {
        mFileSystemExecutor.execute(() -> {
            // A manifest already saved at this path is reused without any network request.
            Manifest savedManifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
            if (savedManifest == null) {
                // The file download is started from the callback queue, not from the executor.
                mCallbackQueue.post(() -> {
                    mManifestFileDownload.start(ManifestDownload.this);
                });
                return;
            }

            onSuccess(savedManifest);
        });
    }

    @Override
    public void start(ManifestProvider.Completion completion) {
        if (mCanceled) {
            return;
        }

        mCompletion = completion;

        // The check itself schedules another task on the same executor, so the disk lookup runs
        // two executor hops after start.
        mFileSystemExecutor.execute(this::checkForExistingDownloadedManifest);
    }
}

/*
 * Collapses requests for the same hashId into one real download. Each request gets its own
 * DeduplicatedFileDownload registered on a shared MultilistenerDownload keyed by hashId. The first
 * handle to start asks the wrapped factory for a download into downloadDir/hashId, and later
 * starts are ignored. Cancelling a handle removes it, and the real download is cancelled only when
 * no handles remain. Success, failure or full cancellation forget the entry, so the next request
 * begins anew.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

public class DeduplicationDownloader implements IManifestFileDownloadFactory, MultilistenerDownload.RichieFetchMultilistenerDownloadListener {
    /**
     * Forgotten entries are set to null rather than removed; get then returns null, so a later
     * request builds a fresh MultilistenerDownload.
     */
    private final HashMap<String, MultilistenerDownload> mDownloadsByHashId;
    private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    private final String mDownloadDir;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DeduplicationDownloader(@NonNull IManifestFileDownloadFactory manifestDownloader,
                                   @NonNull String downloadDir,
                                   @NonNull Executor fsExecutor,
                                   @NonNull RunnableQueue callbackQueue
    ) {
        mDownloadsByHashId = new HashMap<>();
        mManifestFileDownloadFactory = manifestDownloader;
        mDownloadDir = downloadDir;
        mFileSystemExecutor = fsExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public @NonNull IFileDownload getFileDownload(@NonNull String url, @NonNull String hashId, long sizeInBytes, @NonNull String destinationPath, boolean resumable) {
        // The shared download always targets the hashId file in downloadDir, not the caller's
        // destinationPath, which stays only on the handle.
        String downloadFullPath = new File(mDownloadDir, hashId).getAbsolutePath();
        MultilistenerDownload multilistener = mDownloadsByHashId.get(hashId);
        if (multilistener == null) {
            multilistener = new MultilistenerDownload(mFileSystemExecutor, mCallbackQueue);
            mDownloadsByHashId.put(hashId, multilistener);
            multilistener.setListener(this);
            multilistener.hashId = hashId;
        }
        MultilistenerDownload finalMultilistener = multilistener;

        DeduplicatedFileDownload deduplicatedFileDownload = new DeduplicatedFileDownload(destinationPath);
        deduplicatedFileDownload.setStartFunction(listener -> {
                // Ensure that we only start once.
                if (finalMultilistener.isStarted) return;
                finalMultilistener.isStarted = true;
                // Example: two requests for hash "h" both join one multilistener, but only the
                // first start reaches this line, creating one inner download.
                finalMultilistener.download = mManifestFileDownloadFactory.getFileDownload(url, hashId, sizeInBytes, downloadFullPath, resumable);
                finalMultilistener.download.start(finalMultilistener);
        });
        deduplicatedFileDownload.setCancelFunction(download -> {
            finalMultilistener.removeListenerDownload(download);
            // The last handle leaving cancels the inner download, if one was ever created.
            if (finalMultilistener.numListeners() == 0) {
                if (finalMultilistener.download != null) {
                    finalMultilistener.download.cancel();
                    finalMultilistener.download = null;
                }
                mDownloadsByHashId.put(hashId, null);
            }
        });

        multilistener.addListenerDownload(deduplicatedFileDownload);

        return deduplicatedFileDownload;
    }

    @Override
    public void onFailedDownload(MultilistenerDownload download, Exception exception) {
        // Forget the finished download.
        mDownloadsByHashId.put(download.hashId, null);
    }

    @Override
    public void onSucceedDownloadToPath(MultilistenerDownload download, String destinationPath) {
        // Forget the finished download.
        mDownloadsByHashId.put(download.hashId, null);
    }
}

/*
 * Decorates another download factory so each request first looks for an already stored copy of the
 * file. For a hashId it gathers candidate paths from the path provider, builds the normal download
 * as a fallback, and wraps both in a DiskCheckingManifestDownload that copies from disk when it
 * can.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.manifest.HashIdPathProvider;

import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {
    private final IManifestFileDownloadFactory mFileDownloadFactory;
    private final HashIdPathProvider mPathProvider;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DiskCheckingFileDownloadFactory(@NonNull IManifestFileDownloadFactory fileDownloadFactory,
                                           @NonNull HashIdPathProvider pathProvider,
                                           @NonNull Executor fileSystemExecutor,
                                           @NonNull RunnableQueue callbackQueue
    ) {
        mFileDownloadFactory = fileDownloadFactory;
        mPathProvider = pathProvider;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public @NonNull IFileDownload getFileDownload(@NonNull String url, @NonNull String hashId, long sizeInBytes, @NonNull String destinationPath, boolean resumable) {
        List<String> potentialPaths = mPathProvider.potentialPathsForHashId(hashId);
        // The fallback is created at request time even when a disk copy later succeeds; it is
        // started only if the disk search finds nothing, and is cancelled along with the wrapper.
        IFileDownload fallbackDownload = mFileDownloadFactory.getFileDownload(url, hashId, sizeInBytes, destinationPath, resumable);

        return new DiskCheckingManifestDownload(potentialPaths, destinationPath, fallbackDownload, mFileSystemExecutor, mCallbackQueue);
    }
}

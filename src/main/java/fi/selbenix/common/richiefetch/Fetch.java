/*
 * Fetch downloads a manifest and the files it lists into folders under a base directory, keeping a
 * ManifestRegistry stored in Registry.store. Each public startDownloadingManifest overload wraps a
 * manifest in a ManifestProvider, either one passed in memory or one fetched from a URL. On start
 * the provider registers the manifest and then signals completion. startDownload pairs that
 * provider with a DownloadSession built on the layered file downloader from initDownloaders. Every
 * running download holds a UUID token in a shared list, and when the last token goes, a delayed
 * job empties the temp and partial-download folders unless a new download has started since.
 */
package fi.selbenix.common.richiefetch;

import androidx.annotation.NonNull;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.common.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.Download;
import fi.selbenix.common.richiefetch.download.DownloadSession;
import fi.selbenix.common.richiefetch.download.FileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IFileDownload;
import fi.selbenix.common.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.common.richiefetch.download.ManifestDownload;
import fi.selbenix.common.richiefetch.download.ManifestFileDownload;
import fi.selbenix.common.richiefetch.download.ManifestProvider;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Fetch {
    /**
     * Tokens of downloads that have started and not yet completed. startDownload and
     * onCompleteDownload change this list, and the delayed cleanup task reads it on the
     * file-system executor.
     */
    private final List<UUID> mDownloadTokens = new ArrayList<>();
    private final File mBaseDir;
    private final File mTempDir;
    private final AppdataNetworking mAppdataNetworking;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private final RunnableQueue mBackgroundQueue;
    private final RunnableQueue mCleanUpQueue;

    /**
     * Stays null when the first constructor is used, so getFileDownloadFactory builds a fresh
     * FileDownloadFactory on each call.
     */
    private IFileDownloadFactory mFileDownloadFactory;
    /**
     * The outermost per-file downloader, shared by every DownloadSession that startDownload
     * creates.
     */
    private IManifestFileDownloadFactory mDeduplicationDownloader;
    private ManifestRegistry mRegistry;
    private File mDownloadedFilesDir;
    private File mPartialDownloadDir;

    public Fetch(@NonNull File baseDir,
                 @NonNull File tempDir,
                 @NonNull AppdataNetworking appdataNetworking
    ) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        // initRegistry reads mBaseDir, so it must run after that field is assigned. The registry
        // must also exist before initDownloaders passes it to the disk-checking layer.
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = ExecutorPool.INSTANCE.getFsExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();
        // initFolders has to come before initDownloaders, because initDownloaders reads
        // mDownloadedFilesDir straight away when it builds the DeduplicationDownloader.
        initFolders();
        initDownloaders();
    }

    /**
     * Uses a manifest already in memory. The delegate only records a cancel request. Its start
     * registers the manifest as ephemeral for the destination folder and reports success at once,
     * with no network fetch.
     */
    public Download startDownloadingManifest(final @NonNull Manifest manifest,
                                             final @NonNull String filesDestinationFolderPath,
                                             final @NonNull Download.DownloadDelegate delegate,
                                             final boolean resumable) {
        return startDownload(new ManifestDelegateProvider(new ManifestDelegateProvider.Delegate() {
            private boolean mCancelled;

            @Override
            public void cancel() {
                mCancelled = true;
            }

            @Override
            public void start(@NonNull ManifestProvider.Completion completion) {
                // A cancel before start means the manifest is never registered and completion is
                // never called.
                if (mCancelled) return;
                mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
                completion.onComplete(manifest, true);
            }
        }), filesDestinationFolderPath, delegate, resumable);
    }

    public Download startDownloadingManifest(final @NonNull Manifest manifest,
                                             final @NonNull String filesDestinationFolderPath,
                                             final @NonNull Download.DownloadDelegate delegate) {
        return startDownloadingManifest(manifest, filesDestinationFolderPath, delegate, false);
    }

    /**
     * Downloads the manifest from manifestUrl into a temp file under a random UUID name, so
     * concurrent manifest downloads never share a file. It returns null, without adding a token,
     * when the factory gives no file download.
     */
    public Download startDownloadingManifest(final @NonNull String manifestUrl,
                                             final @NonNull String manifestFilePath,
                                             final @NonNull String filesDestinationFolderPath,
                                             final @NonNull Download.DownloadDelegate delegate,
                                             final boolean resumable) {
        IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();
        IFileDownload fileDownload = fileDownloadFactory.getFileDownload(manifestUrl,
                new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(), resumable);
        if (fileDownload == null) return null;
        ManifestDownload manifestDownload = new ManifestDownload(fileDownload, manifestUrl,
                manifestFilePath, mFileSystemExecutor, mCallbackQueue);
        return startDownload(new ManifestProvider() {
            @Override
            public void cancel() {
                manifestDownload.cancel();
            }

            @Override
            public void start(@NonNull Completion completion) {
                manifestDownload.start((manifest, success) -> {
                    if (success) {
                        // The manifest is registered only on success. Completion is still called
                        // in both cases, so the Download learns of a failure too.
                        mRegistry.registerManifestFromPath(manifestFilePath, filesDestinationFolderPath);
                    }
                    completion.onComplete(manifest, success);
                });
            }
        }, filesDestinationFolderPath, delegate, resumable);
    }

    public Download startDownloadingManifest(final @NonNull String manifestUrl,
                                             final @NonNull String manifestFilePath,
                                             final @NonNull String filesDestinationFolderPath,
                                             final @NonNull Download.DownloadDelegate delegate) {
        return startDownloadingManifest(manifestUrl, manifestFilePath, filesDestinationFolderPath, delegate, false);
    }

    /**
     * Injectable constructor taking executors, queues and a download factory in place of the
     * shared pool and new handler queues. It keeps the same order of init calls as the first
     * constructor.
     */
    public Fetch(@NonNull File baseDir,
                 @NonNull File tempDir,
                 @NonNull AppdataNetworking appdataNetworking,
                 @NonNull Executor fileSystemExecutor,
                 @NonNull RunnableQueue callbackQueue,
                 @NonNull RunnableQueue backgroundQueue,
                 @NonNull RunnableQueue cleanUpQueue,
                 @NonNull IFileDownloadFactory fileDownloadFactory
    ) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanUpQueue;
        mFileDownloadFactory = fileDownloadFactory;
        initFolders();
        initDownloaders();
    }

    /**
     * Deletes the contents of the folder but keeps the folder itself, and does nothing for a path
     * that is not a directory. A failed deletion is logged and the loop moves on to the remaining
     * children.
     */
    private static void deleteFolderContent(File folder) {
        if (folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                if (child.isDirectory()) {
                    if (!Helpers.deleteDirectory(child)) {
                        Log.error("error deleting : " + child.getAbsolutePath());
                    }
                } else {
                    if (!child.delete()) {
                        Log.error("error deleting : " + child.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * When no factory was injected, each call returns a new instance. Here initDownloaders and the
     * URL overload each get their own.
     */
    private @NonNull IFileDownloadFactory getFileDownloadFactory() {
        if (mFileDownloadFactory != null) return mFileDownloadFactory;
        return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
    }

    /**
     * Builds four layers, from inner to outer: a base ManifestFileDownload, a disk-checking layer
     * that consults the registry, deduplication into DownloadedFiles, and an outer
     * ManifestFileDownload. The outer lambda becomes mDeduplicationDownloader.
     */
    private void initDownloaders() {
        final IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();
        IManifestFileDownloadFactory sampleFileDownloadFactory = (url, hashId, sizeInBytes, destinationPath, resumable) -> {
            // The factory is deferred, so the network download object is created only when
            // ManifestFileDownload asks for it.
            ManifestFileDownload.DownloadFactory downloadFactory = () -> fileDownloadFactory.getFileDownload(url, destinationPath, resumable);
            // The partial file is named by hashId inside PartiallyDownloadedFiles. A later
            // download of the same hash therefore finds the same partial file, which a resumable
            // download can continue.
            File partiallyDownloadFile = new File(mPartialDownloadDir, hashId);
            return new ManifestFileDownload(destinationPath,
                    partiallyDownloadFile.getAbsolutePath(), sizeInBytes, downloadFactory,
                    mFileSystemExecutor, mCallbackQueue);
        };
        IManifestFileDownloadFactory diskCheckingDownloader = new DiskCheckingFileDownloadFactory(sampleFileDownloadFactory, mRegistry, mFileSystemExecutor, mCallbackQueue);
        DeduplicationDownloader deduplicationDownloader = new DeduplicationDownloader(diskCheckingDownloader, mDownloadedFilesDir.getAbsolutePath(), mFileSystemExecutor, mCallbackQueue);
        mDeduplicationDownloader = (url, hashId, sizeInBytes, destinationPath, resumable) -> {
            ManifestFileDownload.DownloadFactory downloadFactory = () -> deduplicationDownloader.getFileDownload(url, hashId, sizeInBytes, destinationPath, resumable);
            // The outer layer takes a fresh random name in mTempDir on each call, so two requests
            // for one hash never write to the same partial file.
            File partiallyDownloadFile = new File(mTempDir, UUID.randomUUID().toString());
            return new ManifestFileDownload(destinationPath,
                    partiallyDownloadFile.getAbsolutePath(), sizeInBytes, downloadFactory,
                    mFileSystemExecutor, mCallbackQueue);
        };
    }

    private void initFolders() {
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    private void initRegistry() {
        AtomicFileDataStore dataStore = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        RelativePathFactory relativePathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
        mRegistry = new ManifestRegistry(dataStore, relativePathFactory);
    }

    private void onCompleteDownload(final @NonNull UUID downloadToken) {
        // It is possible that more downloads have started in the meantime.
        mDownloadTokens.remove(downloadToken);
        // Cleanup is scheduled only when this completion removed the last outstanding token.
        if (mDownloadTokens.isEmpty()) {
            // We set a delay of 10 minutes before we clean up.
            mCleanUpQueue.postDelayed(600000, () -> mFileSystemExecutor.execute(() -> {
                // The list is checked again after the delay because a download may have started in
                // the meantime. If so, nothing is deleted, and that download's own completion will
                // schedule a new cleanup.
                if (!mDownloadTokens.isEmpty()) return;
                deleteFolderContent(mTempDir);
                deleteFolderContent(mPartialDownloadDir);
            }));
        }
    }

    private Download startDownload(final @NonNull ManifestProvider provider,
                                   final @NonNull String filesDestinationFolderPath,
                                   final @NonNull Download.DownloadDelegate delegate,
                                   final boolean resumable) {
        // Each download gets its own session, but all sessions share mDeduplicationDownloader, and
        // through it one set of downloaded files.
        DownloadSession session = new DownloadSession(mDeduplicationDownloader, filesDestinationFolderPath, resumable);
        final UUID token = UUID.randomUUID();
        // The token is added before start, so it is already in the list when the completion
        // callback removes it.
        mDownloadTokens.add(token);
        // The completion runnable removes this download's token and may trigger the delayed
        // cleanup of temp and partial files.
        Download download = new Download(provider, session, () -> onCompleteDownload(token));
        download.start(delegate);
        return download;
    }
}

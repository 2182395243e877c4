package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestFile;

import java.util.List;

/**
 * A Download represents a queued download
 * Can be cancelled and observed by a delegate
 * It is assumed there's only 1 delegate
 * The download itself does not thread, leaving all the threading concerns for each parts of it which should provide their own queues.
 * Downloads can fail and such fail is signaled through the delegate. When a download fails, it is expected that it is not usable anymore.
 * No further callbacks will be delivered after cancel has been called or a fail has occurred.
 */
public class Download implements FilesDownload.FilesDownloadListener {
    public interface DownloadDelegate {
        void onDownloadFail(Download download, Exception e);
        void onDownloadSuccess(Download download);
        void onDownloadProgress(Download download, long bytesDownloaded, long bytesSizeExpectation);
        void onFileDownloadedToRelativePath(Download download, String path);
    }

    private final ManifestProvider mManifestProvider;
    private final IFilesDownloadFactory mFilesDownloadFactory;
    private DownloadDelegate mDownloadDelegate;
    private final CompletionInterface mCompletion;
    private FilesDownload mFilesDownload;

    public Download(ManifestProvider manifestProvider, IFilesDownloadFactory filesDownloadFactory, CompletionInterface completion) {
        mManifestProvider = manifestProvider;
        mFilesDownloadFactory = filesDownloadFactory;
        mCompletion = completion;
    }

    /**
     * Only files with a positive size count toward the total. For example, sizes 100, -1 and 50
     * are reported as 0 of 150 bytes.
     */
    private void notifyExpectedTotalDownloadSizeOfFiles(List<ManifestFile> files) {
        if (mDownloadDelegate == null) {
            return;
        }

        long totalBytesExpectedToDownload = 0;
        for (ManifestFile file : files) {
            if (file.getSize() > 0) {
                totalBytesExpectedToDownload += file.getSize();
            }
        }

        mDownloadDelegate.onDownloadProgress(this, 0, totalBytesExpectedToDownload);
    }

    public interface CompletionInterface {
        void onComplete();
    }

    /**
     * Completion runs first. mFilesDownload stays null until the manifest arrives, so only the
     * provider is cancelled before that.
     */
    public void cancel() {
        mCompletion.onComplete();
        mManifestProvider.cancel();
        if (mFilesDownload != null) {
            mFilesDownload.cancel();
        }
    }

    // FilesDownload.FilesDownloadListener Protocol

    @Override
    public void onDownloadProgress(FilesDownload filesDownload, long bytesDownloaded, long bytesSizeExpectation) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadProgress(this, bytesDownloaded, bytesSizeExpectation);
        }
    }

    @Override
    public void onFileCompleteDownload(FilesDownload filesDownload, ManifestFile file, String destinationFilePath) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onFileDownloadedToRelativePath(this, destinationFilePath);
        }
    }

    @Override
    public void onFilesDownloadFailed(FilesDownload filesDownload, Exception e) {
        // Completion runs before the delegate hears of the failure.
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadFail(this, e);
        }
    }

    @Override
    public void onFilesDownloadSuccess(FilesDownload filesDownload) {
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadSuccess(this);
        }
    }

    /**
     * The delegate is stored before the provider starts, because the manifest callback reads it.
     */
    public void start(DownloadDelegate delegate) {
        mDownloadDelegate = delegate;
        mManifestProvider.start((manifest, isCached) -> {

            // A missing manifest is reported as a failure with a null exception, after completion
            // has run.
            if (manifest == null) {
                mCompletion.onComplete();
                mDownloadDelegate.onDownloadFail(this, null);
                return;
            }

            // A zero-byte progress event tells the delegate the expected total before any file
            // download starts.
            notifyExpectedTotalDownloadSizeOfFiles(manifest.getFiles());

            // The factory returns the download already started. It is kept only so cancel can
            // reach it.
            mFilesDownload = mFilesDownloadFactory.startedDownloadForManifest(manifest, Download.this);
        });
    }
}

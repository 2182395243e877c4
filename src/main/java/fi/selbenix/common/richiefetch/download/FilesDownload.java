/*
 * Downloads a list of manifest files at once, one IFileDownload per file made by the factory, and
 * reports combined progress, each finished file and overall success or failure to a single
 * listener. start fills three maps and sums the expected bytes, then starts every download with
 * this object as its listener. Each callback finds its file through the reverse map, updates that
 * file's state and recomputes progress; success removes the file from the pending map, and an
 * empty map means overall success. cancel sets a flag that turns later progress, failure and
 * success callbacks into no-ops, then clears the maps.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.richiefetch.manifest.ManifestFile;

import java.util.HashMap;
import java.util.List;

/**
 * Downloads multiple files at a time
 */
public class FilesDownload implements FileDownloadListener {

    public interface FilesDownloadListener {
        void onDownloadProgress(FilesDownload download, long bytesDownloaded, long bytesSizeExpectation);
        void onFileCompleteDownload(FilesDownload download, ManifestFile file, String destinationFilePath);

        /**
         * @param exception close to the error of the failure or null if unknown
         */
        void onFilesDownloadFailed(FilesDownload download, Exception exception);
        void onFilesDownloadSuccess(FilesDownload download);
    }

    public interface FileDownloadFactory {
        /**
         * Returns a File Download parameterized for the file. But still not queued for downloading.
         * @return File Download that should implement IFileDownload Protocol.
         */
        IFileDownload downloadForFile(ManifestFile file);
    }

    /**
     * Entries are removed as each file succeeds, so the size of this map is the number of files
     * still pending.
     */
    private HashMap<ManifestFile, IFileDownload> mDownloads = new HashMap<>();
    /**
     * Callbacks receive only the IFileDownload, so this reverse map finds its file; a download not
     * found here is ignored.
     */
    private HashMap<IFileDownload, ManifestFile> mFilesLookup = new HashMap<>();
    /**
     * Keyed by relative path, so a later file with the same path replaces the earlier file's
     * entry.
     */
    private HashMap<String, FileDownloadState> mDownloadState = new HashMap<>();
    private final List<ManifestFile> mFiles;
    private final FileDownloadFactory mDownloadFactory;
    private FilesDownloadListener mListener;
    private boolean mIsCancelled = false;
    /**
     * Sum of positive file sizes only, e.g. sizes 100, -1 and 50 give 150.
     */
    private long mTotalbytesExpected = 0;

    public FilesDownload(@NonNull List<ManifestFile> files, @NonNull FileDownloadFactory downloadFactory) {
        mFiles = files;
        mDownloadFactory = downloadFactory;
    }

    private void cancelAllDownloads() {
        for (IFileDownload download : mDownloads.values()) {
            if (download == null) {
                continue;
            }
            download.cancel();
        }
    }

    /**
     * exception may be null, as when the factory returns no download.
     */
    private void failed(Exception exception) {
        cancelAllDownloads();

        if (mListener != null) {
            mListener.onFilesDownloadFailed(FilesDownload.this, exception);
        }
    }

    private void checkForSuccess() {
        if (mDownloads.size() > 0) {
            return; //still have some downloads left
        }

        if (mListener != null) {
            mListener.onFilesDownloadSuccess(this);
        }
    }

    /**
     * Progress is withheld while any file is still checking the disk, e.g. one file downloading at
     * 40 bytes and another checking gives no report; once both are downloading at 40 and 10, 50 is
     * reported against the expected total.
     */
    private void notifyProgress() {
        //report only once no download is still checking the disk
        long totalBytesReceived = 0;

        for (FileDownloadState performanceInfo : mDownloadState.values()) {
            if (performanceInfo.downloadState == FileDownloadState.CHECKING_DISK) {
                return;
            }
            totalBytesReceived += performanceInfo.totalBytesReceived;
        }

        if (mListener != null) {
            mListener.onDownloadProgress(FilesDownload.this, totalBytesReceived, mTotalbytesExpected);
        }
    }

    /**
     * Cancels all download operations.
     */
    public void cancel() {
        mIsCancelled = true;

        cancelAllDownloads();

        mFilesLookup.clear();
        mDownloads.clear();
        mDownloadState.clear();
    }

    // FileDownloadListener
    @Override
    public void onDownloadProgress(IFileDownload fileDownload, long bytesDownloaded, long bytesSizeExpectation) {
        if (mIsCancelled) {
            return;
        }

        ManifestFile file = mFilesLookup.get(fileDownload);
        if (file == null) {
            return;
        }

        // Every file in the lookup map got a state entry in start, so this get finds one.
        mDownloadState.get(file.getRelativePath()).totalBytesReceived = bytesDownloaded;

        notifyProgress();
    }

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int statusCode, Exception exception) {
        if (mIsCancelled) {
            return;
        }

        ManifestFile file = mFilesLookup.get(fileDownload);
        if (file == null) {
            return;
        }

        mDownloadState.get(file.getRelativePath()).downloadState = FileDownloadState.FINISHED;

        failed(exception);
    }

    @Override
    public void onStart(IFileDownload download) {
        ManifestFile file = mFilesLookup.get(download);
        if (file == null) {
            return;
        }
        mDownloadState.get(file.getRelativePath()).downloadState = FileDownloadState.DOWNLOADING;

        notifyProgress();
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int statusCode) {
        if (mIsCancelled) {
            return;
        }

        ManifestFile file = mFilesLookup.get(fileDownload);
        if (file == null) {
            return;
        }

        FileDownloadState progress = mDownloadState.get(file.getRelativePath());
        // A file that succeeds without any progress report is counted at its declared size, e.g.
        // size 200 gives 200, so the combined total can reach the expected total.
        if (progress.totalBytesReceived == 0 && file.getSize() > 0) {
            progress.totalBytesReceived = file.getSize(); //assume we received total size
        }
        progress.downloadState = FileDownloadState.FINISHED;

        // Removing the file before checkForSuccess lets the last success empty the map and end the
        // whole download.
        mDownloads.remove(file);

        notifyProgress();

        if (mListener != null) {
            mListener.onFileCompleteDownload(this, file, path);
        }

        checkForSuccess();
    }

    public void start(FilesDownloadListener listener) {
        mListener = listener;
        mTotalbytesExpected = 0;

        for (ManifestFile file : mFiles) {
            IFileDownload download = mDownloadFactory.downloadForFile(file);
            // A missing download aborts start before any download is started; downloads already
            // created are cancelled by failed.
            if (download == null) {
                failed(null);
                return;
            }
            mDownloads.put(file, download);
            mFilesLookup.put(download, file);

            FileDownloadState downloadState = new FileDownloadState();
            downloadState.downloadState = FileDownloadState.CHECKING_DISK;
            mDownloadState.put(file.getRelativePath(), downloadState);

            if (file.getSize() > 0) {
                mTotalbytesExpected += file.getSize();
            }
        }

        // With no files the pending map is empty, so success is reported at once.
        if (mFiles.isEmpty()) {
            checkForSuccess();
            return;
        }

        //Start all the downloads
        for (ManifestFile file : mFiles) {
            // All maps are filled before any download starts, so callbacks made during start
            // already find their entries.
            mDownloads.get(file).start(this);
        }
    }
}

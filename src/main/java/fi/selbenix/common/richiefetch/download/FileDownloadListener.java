package fi.selbenix.common.richiefetch.download;

public interface FileDownloadListener {
    void onStart(IFileDownload download);
    void onDownloadProgress(IFileDownload download, long bytesDownloaded, long bytesSizeExpectation);

    /**
     * @param download The download that failed
     * @param statusCode -1 means unknown
     */
    void onFailedDownload(IFileDownload download, int statusCode, Exception exception);
    void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode);
}

package fi.selbenix.editions;

public interface DownloadProgressListener {
    /**
     * Called when download starts.
     *
     * <p>This is called even when downloading was invoked to resume transfer but zip file is already
     * completely downloaded.</p>
     */
    void editionWillStartDownload(Edition edition);

    /**
     * Called periodically with download progress.
     *
     * <p>Depending on capabilities of backing provider, this function may or may not be called
     * during initial index getting phase, when edition metadata are retrieved from network.</p>
     *
     * @param indefinite whether download progress is currently indefinite (i.e., should report no
     * samples whatsoever) or not. Reported samples when indefinite is {@code true} should not be
     * taken into account.
     */
    void editionDownloadProgress(Edition edition, float progress, boolean indefinite, long downloadedBytes, long totalBytes);

    /**
     * Called when download fails.
     */
    void editionDidFailDownload(Edition edition, Throwable error);

    /**
     * Called when download is canceled.
     *
     * As with [editionDidDownload], implementations are responsible to verify whether
     * given edition was truly fully downloaded, fulfilling any requirements of developer's app.
     */
    void editionDownloadCanceled(Edition edition);

    /**
     * Called when download completes.
     *
     * Do note that implementations of this class are responsible to verify
     * whether a given Edition was truly fully downloaded, fulfilling any
     * requirements of developer's app (e.g. published date is set,
     * mandatory cover images are included, etc...).
     */
    void editionDidDownload(Edition edition);
}

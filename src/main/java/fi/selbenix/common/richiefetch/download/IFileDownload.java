/*
 * A single file download that is started with a listener and can be cancelled.
 */
package fi.selbenix.common.richiefetch.download;

public interface IFileDownload {
    void start(FileDownloadListener listener);
    void cancel();
}

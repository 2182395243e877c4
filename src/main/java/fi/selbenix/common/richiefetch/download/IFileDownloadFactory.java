/*
 * Creates a file download for a URL, a destination path and a priority flag.
 */
package fi.selbenix.common.richiefetch.download;

public interface IFileDownloadFactory {
    IFileDownload getFileDownload(String url, String destinationPath, boolean prioritized);
}

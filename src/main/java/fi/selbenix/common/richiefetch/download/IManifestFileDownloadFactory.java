package fi.selbenix.common.richiefetch.download;

/**
 * Callers must check for null before using the returned download.
 */
public interface IManifestFileDownloadFactory {
    /**
     * @return the file download, or null if none could be created
     */
    IFileDownload getFileDownload(String url, String hashId, long size, String destinationPath, boolean prioritized);
}

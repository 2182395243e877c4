package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;

/**
 * The download is already started, so callbacks can arrive before this returns.
 */
public interface IFilesDownloadFactory {
    /**
     * Returns a started file download
     * @return the started FilesDownload for the manifest's files.
     */
    FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener);
}

/*
 * Starts a FilesDownload for the files listed in a manifest and saves each one under a single
 * destination directory. The factory lambda maps a manifest file to a destination path. It then
 * asks the manifest file download factory for a download that carries the file's URL, hash id,
 * size and the session's priority. Paths that resolve outside the directory yield null instead of
 * a download.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestFile;

import java.io.File;
import java.io.IOException;

public class DownloadSession implements IFilesDownloadFactory {
    private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    private final String mDestinationDir;
    private final Boolean mPrioritized;

    public DownloadSession(@NonNull IManifestFileDownloadFactory manifestFileDownloadFactory, @NonNull String destinationDir, boolean prioritized) {
        mManifestFileDownloadFactory = manifestFileDownloadFactory;
        mDestinationDir = destinationDir;
        mPrioritized = prioritized;
    }

    @Override
    public FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener) {
        FilesDownload.FileDownloadFactory fileDownloadFactory = (ManifestFile file) -> {
            File destinationFile = new File(mDestinationDir, file.getRelativePath());
            // A relative path such as ../x under /data/m resolves to /data/x and is rejected here.
            if (!isInsideDestinationDir(destinationFile)) {
                return null;
            }
            String destinationPath = destinationFile.getAbsolutePath();
            return mManifestFileDownloadFactory.getFileDownload(file.getRemoteUrl(), file.getHashId(), file.getSize(), destinationPath, mPrioritized);
        };

        FilesDownload download = new FilesDownload(manifest.getFiles(), fileDownloadFactory);
        download.start(listener);

        return download;
    }

    private boolean isInsideDestinationDir(File destinationFile) {
        try {
            String basePath = new File(mDestinationDir, ".").getCanonicalPath();
            // The trailing separator keeps a sibling directory like /data/mx from matching the
            // base /data/m by prefix.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return destinationFile.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside the directory.
            return false;
        }
    }
}

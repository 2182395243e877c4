/*
 * Holds the list of file entries parsed from a manifest, returned as given by getFiles.
 */
package fi.selbenix.common.richiefetch.manifest;

import androidx.annotation.NonNull;

import java.util.List;

public class Manifest {
    private final List<ManifestFile> mFiles;

    public Manifest(List<ManifestFile> files) {
        mFiles = files;
    }

    @NonNull public List<ManifestFile> getFiles() {
        return mFiles;
    }
}

/*
 * Describes one file listed in a manifest: where to download it, where it goes relative to a
 * content directory, its hash id, its size and its encryption scheme. All values are fixed at
 * construction.
 */
package fi.selbenix.common.richiefetch.manifest;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ManifestFile {

    /**
     * Source retention means the allowed values NONE and V1 are checked only by lint, not at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE, V1})
    public @interface FetchEncryptionType {}

    public static final int NONE = 0;
    public static final int V1   = 1;

    @NonNull private final String             mRemoteUrl;
    @NonNull private final String             mRelativePath;
    @NonNull private final String             mHashId;
    private final          long               mSize;
    @FetchEncryptionType   private final int mEncryptionType;

    /**
     * The encryptionType argument is stored as given, with no check against NONE or V1.
     */
    public ManifestFile(@NonNull String remoteUrl, @NonNull String relativePath, @NonNull String hashId, long size,
                        int encryptionType) {
        mRemoteUrl = remoteUrl;
        mRelativePath = relativePath;
        mHashId = hashId;
        mSize = size;
        mEncryptionType = encryptionType;
    }

    @FetchEncryptionType public int getEncryptionType() {
        return mEncryptionType;
    }

    @NonNull public String getHashId() {
        return mHashId;
    }

    @NonNull public String getRelativePath() {
        return mRelativePath;
    }

    @NonNull public String getRemoteUrl() {
        return mRemoteUrl;
    }

    public long getSize() {
        return mSize;
    }
}

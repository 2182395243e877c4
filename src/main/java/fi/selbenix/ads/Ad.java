/*
 * Describes one downloadable ad by its identifier, the remote URL it comes from, the local
 * container directory it lives under, and its size in bytes. Local paths such as the ad directory
 * and its index.html are derived from the container directory plus the identifier. writeToParcel
 * and the Parcel constructor must handle the same four fields in the same order.
 */
package fi.selbenix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public final class Ad implements Parcelable {
    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel parcel) {
            return new Ad(parcel);
        }

        @Override
        public Ad[] newArray(int i) {
            return new Ad[i];
        }
    };
    static final int MRAID_AD = 3;
    static final int NATIVE_AD = 1;
    static final int NATIVE_MULTI_PAGE_AD = 2;
    static final int UNKNOWN_AD = 0;
    private final File mContainerDir;
    private final long mByteSize;
    private final String mIdentifier;
    private final URL mRemoteURL;

    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {
    }

    public enum State {
        EXISTS,
        COPYING,
        DOWNLOADING,
        DELETED,
        NEW
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Ad(Parcel parcel) {
        this.mIdentifier = parcel.readString();
        try {
            // An unparsable URL string is rethrown unchecked, so unparcelling never yields a
            // half-built Ad.
            this.mRemoteURL = new URL(parcel.readString());
            this.mContainerDir = (File) parcel.readSerializable();
            this.mByteSize = parcel.readLong();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public long getByteSize() {
        return this.mByteSize;
    }

    public File getContainerDir() {
        return this.mContainerDir;
    }

    public File getDir() {
        return new File(this.mContainerDir, this.mIdentifier);
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    public File getLocalIndex() {
        // With container /data/ads and identifier abc this gives /data/ads/abc/index.html, inside
        // the directory getDir returns.
        return new File(getContainerDir(), getIdentifier() + File.separator + "index.html");
    }

    public String getLocalIndexURL() {
        URI uri = getLocalIndex().toURI();
        return uri.getScheme() + "://" + uri.getPath();
    }

    public URL getRemoteURL() {
        return this.mRemoteURL;
    }

    public File getTempDir() {
        // The temp directory depends only on the container, so every ad in one container shares
        // it.
        return new File(this.mContainerDir, "RichieTempDir");
    }

    public static boolean isOrWillBeAvailableOnDisk(State state) {
        // NEW and DELETED are the only states reported as not on disk.
        return state == State.EXISTS || state == State.COPYING || state == State.DOWNLOADING;
    }

    @Override
    public String toString() {
        return "Ad@" + Integer.toHexString(hashCode()) + "{ identifier='" + getIdentifier() + "', url='" + getRemoteURL() + "', container='" + getContainerDir() + "'";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.mIdentifier);
        parcel.writeString(this.mRemoteURL.toString());
        parcel.writeSerializable(this.mContainerDir);
        parcel.writeLong(this.mByteSize);
    }

    public Ad(String identifier, URL url, File file, long byteSize) {
        // Only an empty string is rejected here; a whitespace-only identifier passes, and a null
        // one throws NullPointerException.
        if (identifier.isEmpty()) {
            throw new IllegalArgumentException("identifier cannot be blank");
        }
        this.mIdentifier = identifier;
        this.mRemoteURL = url;
        this.mContainerDir = file;
        this.mByteSize = byteSize;
    }

    public Ad(String identifier, URL url, File file) {
        // The byte size defaults to zero when it is not known.
        this(identifier, url, file, 0L);
    }
}

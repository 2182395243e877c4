/*
 * A mutable pair of integer width and height that can pass through an Android Parcel, with value
 * equality and a fit into a bounding size that keeps the aspect ratio. writeToParcel writes width
 * then height, and the Parcel constructor reads them back in that order.
 */
package fi.selbenix.common;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
public class IntSize implements Parcelable {
    public int width;
    public int height;

    public static final Creator<IntSize> CREATOR = new Creator<IntSize>() {
        @Override
        public IntSize createFromParcel(Parcel source) {
            return new IntSize(source);
        }

        @Override
        public IntSize[] newArray(int size) {
            return new IntSize[size];
        }
    };

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Shrinks size to fit inside maxSize and keeps its aspect ratio, writing the result to out;
     * out may be size itself, since both fields are read first. A size that already fits is copied
     * unchanged. For example, 400x300 in 200x200 clamps width to 200 and sets height to
     * 300*200/400 = 150, giving 200x150. Fractions are cut off toward zero.
     */
    public static void scaleSizeToMaxSize(IntSize size, IntSize maxSize, IntSize out) {
        int width = size.width;
        int height = size.height;

        if (width > maxSize.width) {
            height = (int)((float)(height * maxSize.width) / (float)width);
            width = maxSize.width;
        }
        if (height > maxSize.height) {
            width = (int)((float)(width * maxSize.height) / (float)height);
            height = maxSize.height;
        }

        out.setSize(width, height);
    }

    public boolean equals(int width, int height) {
        return this.width == width && this.height == height;
    }

    public IntSize copy() {
        return new IntSize(width, height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntSize intSize = (IntSize)o;

        if (width != intSize.width) return false;
        return height == intSize.height;
    }

    @Override
    public int hashCode() {
        // Combines both fields; for example, 640x480 gives 64000480. Objects that are equal under
        // equals always get the same hash.
        return width * 100000 + height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "IntSize{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    /**
     * Must read in the same order that writeToParcel writes.
     */
    public IntSize(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
    }
}

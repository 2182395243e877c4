/*
 * Holds seven path strings for one edition page and carries them across Android Parcels.
 * writeToParcel writes the fields in declaration order, and the private Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two lists must be changed
 * together.
 */
package fi.selbenix.maggio.reader.editions

import android.os.Parcel
import android.os.Parcelable

data class EditionPageFilePaths(
    val basePath: String,

    val thumbnailPath: String,
    val mdfPath: String,
    val bitmapStorePath: String,
    val textStorePath: String,
    val contentDataPath: String,
    val commonBitmapPath: String
) : Parcelable {

    /**
     * Reads strings in the exact order writeToParcel writes them. Any null read throws a
     * NullPointerException through !!, so every field must be non-null when it is written.
     */
    private constructor(parcel: Parcel) : this(
        basePath = parcel.readString()!!,
        thumbnailPath = parcel.readString()!!,
        mdfPath = parcel.readString()!!,
        bitmapStorePath = parcel.readString()!!,
        textStorePath = parcel.readString()!!,
        contentDataPath = parcel.readString()!!,
        commonBitmapPath = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(basePath)
        parcel.writeString(thumbnailPath)
        parcel.writeString(mdfPath)
        parcel.writeString(bitmapStorePath)
        parcel.writeString(textStorePath)
        parcel.writeString(contentDataPath)
        parcel.writeString(commonBitmapPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    @Suppress("UNUSED")
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EditionPageFilePaths> = Creator()
    }

    class Creator : Parcelable.Creator<EditionPageFilePaths> {
        override fun createFromParcel(parcel: Parcel): EditionPageFilePaths =
            EditionPageFilePaths(parcel)

        override fun newArray(size: Int): Array<EditionPageFilePaths?> = arrayOfNulls(size)
    }
}

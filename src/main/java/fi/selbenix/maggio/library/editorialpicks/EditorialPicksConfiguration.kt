/*
 * Holds a single URL and makes it Parcelable by writing it out as a string and parsing that string
 * back into a URL when the parcel is read.
 */
package fi.selbenix.maggio.library.editorialpicks

import android.os.Parcel
import android.os.Parcelable
import java.net.URL

public data class EditorialPicksConfiguration(
    public val url: URL,
) : Parcelable {
    /**
     * Reads the string written by writeToParcel; the URL constructor throws if that string does
     * not parse as a URL.
     */
    public constructor(parcel: Parcel): this(URL(parcel.readString()))

    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url.toString())
    }

    public companion object CREATOR : Parcelable.Creator<EditorialPicksConfiguration> {
        override fun createFromParcel(parcel: Parcel): EditorialPicksConfiguration {
            return EditorialPicksConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<EditorialPicksConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}

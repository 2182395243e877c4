/*
 * Holds one article's display text and the UUIDs of its pages, and turns it into an Android Parcel
 * and back. CREATOR must read the fields in the same order that writeToParcel writes them.
 */
package fi.selbenix.maggio.reader.editions

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class LegacyArticle(
    val title: String?,
    val author: String?,
    val kicker: String?,
    val shortDescription: String?,
    val pagesIds: List<UUID>,
    val pageNumber: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(author)
        dest.writeString(kicker)
        dest.writeString(shortDescription)
        // The size goes first so createFromParcel knows how many UUIDs follow. For example, two
        // pages are written as 2 and then two serialized UUIDs.
        dest.writeInt(pagesIds.size)
        pagesIds.forEach { dest.writeSerializable(it) }
        dest.writeString(pageNumber)
    }

    companion object CREATOR : Parcelable.Creator<LegacyArticle> {
        /**
         * pageNumber is read with !!, so a parcel holding null at that position throws
         * NullPointerException. The other strings may stay null.
         */
        override fun createFromParcel(parcel: Parcel) = LegacyArticle(
            title = parcel.readString(),
            author = parcel.readString(),
            kicker = parcel.readString(),
            shortDescription = parcel.readString(),
            pagesIds = (0 until parcel.readInt()).map { parcel.readSerializable() as UUID },
            pageNumber = parcel.readString()!!,
        )

        override fun newArray(size: Int) = arrayOfNulls<LegacyArticle>(size)
    }
}

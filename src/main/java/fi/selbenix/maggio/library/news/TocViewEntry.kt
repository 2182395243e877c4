/*
 * Makes a table-of-contents entry parcelable: writeToParcel writes the title, the indentation
 * level and an optional page number, and Creator reads them back in the same order, so both sides
 * must change together.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable

class TocViewEntry(val title: String, val indentationLevel: Int, val pageNumber: Int?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "TocViewEntry{title='$title', indentationLevel=$indentationLevel, pageNumber=$pageNumber}"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(indentationLevel)
        // A null page number is written as a single 0; otherwise a 1 marker followed by the value
        if (pageNumber == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(pageNumber)
        }
    }

    /** @suppress */
    class Creator : Parcelable.Creator<TocViewEntry> {
        override fun createFromParcel(parcel: Parcel): TocViewEntry {
            return TocViewEntry(
                title = parcel.readString()!!,
                indentationLevel = parcel.readInt(),
                pageNumber = if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<TocViewEntry?> {
            return arrayOfNulls(size = (size))
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TocViewEntry> = Creator()
    }
}

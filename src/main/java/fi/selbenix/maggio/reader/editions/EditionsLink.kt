/*
 * Describes a tappable rectangle on an edition page that points to a URL, and carries it across
 * Parcels. The rect, the serialized URL and the page ID are written and read back in that order.
 * fromLegacyLink builds one from a ContentDataLink's area and url plus the given page ID.
 */
package fi.selbenix.maggio.reader.editions

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.maggio.reader.model.ContentDataLink

import java.net.URL

data class EditionsLink(
    val rect: RectF,
    val url: URL,
    val pageId: String
) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes. A null rect or page ID fails through !!.
     */
    private constructor(parcel: Parcel) : this(
        rect = parcel.readParcelable(EditionsLink::class.java.classLoader)!!,
        url = parcel.readSerializable() as URL,
        pageId = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(rect, flags)
        parcel.writeSerializable(url)
        parcel.writeString(pageId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EditionsLink> = Creator()

        fun fromLegacyLink(pageId: String, link: ContentDataLink): EditionsLink {
            return EditionsLink(link.area, link.url, pageId)
        }
    }

    class Creator : Parcelable.Creator<EditionsLink> {
        override fun createFromParcel(parcel: Parcel): EditionsLink {
            return EditionsLink(parcel)
        }

        override fun newArray(size: Int): Array<EditionsLink?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds an edition's identity strings, pages, articles and zoom limit, and turns it into a Parcel
 * and back. Pages go through writeParcelable and readParcelable. Articles are written inline
 * through LegacyArticle's own writeToParcel and read back with its createFromParcel, so the field
 * order in both classes has to match.
 */
package fi.selbenix.maggio.reader.editions

import android.os.Parcel
import android.os.Parcelable

data class LegacyEdition(
    val id: String,
    val title: String,
    val productName: String,
    val productTag: String,
    val pages: List<Page>,
    val adSlotName: String?,
    val articles: List<LegacyArticle>,
    val maxZoomFactor: Float,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(productName)
        dest.writeString(productTag)
        // Each list is written as its count and then its items, and the reader loops over that
        // count.
        dest.writeInt(pages.size)
        pages.forEach { dest.writeParcelable(it, flags) }
        dest.writeString(adSlotName)
        dest.writeInt(articles.size)
        // Articles are written without the class-name header that writeParcelable adds, so they
        // must be read with LegacyArticle.createFromParcel directly.
        articles.forEach { it.writeToParcel(dest, flags) }
        dest.writeFloat(maxZoomFactor)
    }

    companion object CREATOR : Parcelable.Creator<LegacyEdition> {
        /**
         * The four leading strings are read with !!, so a null in any of them throws.
         */
        override fun createFromParcel(parcel: Parcel) = LegacyEdition(
            id = parcel.readString()!!,
            title = parcel.readString()!!,
            productName = parcel.readString()!!,
            productTag = parcel.readString()!!,
            pages = (0 until parcel.readInt()).map {
                // The class loader is used to find Page's creator.
                parcel.readParcelable<Page>(LegacyEdition::class.java.classLoader)!!
            },
            adSlotName = parcel.readString(),
            articles = (0 until parcel.readInt()).map { LegacyArticle.createFromParcel(parcel) },
            maxZoomFactor = parcel.readFloat(),
        )

        override fun newArray(size: Int) = arrayOfNulls<LegacyEdition>(size)
    }
}

package fi.selbenix.maggio.reader.editions

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.unit.IntSize
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel
import java.util.UUID

/**
 * A page within an edition.
 *
 * @property analyticsId An id used in the analytics.
 * @property size The size of the page.
 * @property originalSize The original image size.
 * @property noAdsAfter If an ad should not be shown after the page.
 * @property crosswordsModel Stores the crosswords model
 * @property links The links ([EditionsLink]) that are found on the page, or `null`.
 */
data class Page(
    val id: UUID,
    val pageNumber: Int,
    val title: String?,
    val kicker: String?,
    val analyticsId: String,
    val size: IntSize,
    val originalSize: IntSize,
    val paths: EditionPageFilePaths,
    val noAdsAfter: Boolean,
    val crosswordsModel: CrosswordsPageModel?,
    val links: List<EditionsLink>?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        UUID.fromString(parcel.readString()!!),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        IntSize(parcel.readInt(), parcel.readInt()),
        IntSize(parcel.readInt(), parcel.readInt()),
        parcel.readParcelable<EditionPageFilePaths>(EditionPageFilePaths::class.java.classLoader)!!,
        parcel.readInt() != 0,
        parcel.readParcelable<CrosswordsPageModel>(CrosswordsPageModel::class.java.classLoader),
        parcel.createTypedArray(EditionsLink.CREATOR)?.toList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id.toString())
        parcel.writeInt(pageNumber)
        parcel.writeString(title)
        parcel.writeString(kicker)
        parcel.writeString(analyticsId)
        parcel.writeInt(size.width)
        parcel.writeInt(size.height)
        parcel.writeInt(originalSize.width)
        parcel.writeInt(originalSize.height)
        parcel.writeParcelable(paths, flags)
        parcel.writeInt(if (noAdsAfter) 1 else 0)
        parcel.writeParcelable(crosswordsModel, flags)
        parcel.writeTypedArray(links?.toTypedArray(), flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Page> {
        override fun createFromParcel(parcel: Parcel): Page {
            return Page(parcel)
        }

        override fun newArray(size: Int): Array<Page?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds the crop centre of a news thumbnail as two floats, read by Gson from center_x and
 * center_y, and carries it between Android components as a Parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsThumbnailCrop(
    @SerializedName("center_x")
    val centerX: Float,

    @SerializedName("center_y")
    val centerY: Float
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(this.centerX)
        dest.writeFloat(this.centerY)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsThumbnailCrop> = Creator()
    }

    class Creator : Parcelable.Creator<NewsThumbnailCrop> {
        /**
         * Kotlin evaluates the arguments left to right, so the first float read becomes centerX,
         * matching the order writeToParcel writes them.
         */
        override fun createFromParcel(`in`: Parcel) = NewsThumbnailCrop(`in`.readFloat(), `in`.readFloat())
        override fun newArray(size: Int): Array<NewsThumbnailCrop?> = arrayOfNulls(size)
    }
}

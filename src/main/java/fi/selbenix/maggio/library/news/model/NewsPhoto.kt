/*
 * Describes one photo of a news item, read by Gson from JSON with an optional caption, local name,
 * publisher URL and analytics data, and carried between Android components as a Parcelable.
 * writeToParcel and Creator.createFromParcel must list the seven fields in the same order and with
 * the same types, or values land in the wrong fields.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsPhoto(
    @SerializedName("remote_url")
    val url: String,

    @SerializedName("caption")
    val caption: String?,

    @SerializedName("local_name")
    val localName: String?,

    @SerializedName("publisher_remote_url")
    val publisherUrl: String?,

    @SerializedName("required_by_html")
    val requiredByHtml: Boolean,

    @SerializedName("analytics_data")
    val analyticsData: String?,

    @SerializedName("scale_to_device_dimensions")
    val canScale: Boolean
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsPhoto> = Creator()
    }

    class Creator : Parcelable.Creator<NewsPhoto> {
        /**
         * Only url is forced non-null with !!, so a null there throws, while the other strings may
         * come back null.
         */
        override fun createFromParcel(`in`: Parcel) =
            NewsPhoto(
                    `in`.readString()!!,
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readInt() != 0,
                    `in`.readString(),
                    `in`.readInt() != 0
            )

        override fun newArray(size: Int): Array<NewsPhoto?> =
                arrayOfNulls(size)
    }

    override fun describeContents() = 0

    // True when the given url is either the publisher's URL or the local file name of this photo.
    fun matchesUrl(url: String) = this.publisherUrl == url || url == localName

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.url)
        dest.writeString(this.caption)
        dest.writeString(this.localName)
        dest.writeString(this.publisherUrl)
        // Booleans travel as ints: true is written as 1, and any non-zero int read back gives
        // true.
        dest.writeInt(if (this.requiredByHtml) 1 else 0)
        dest.writeString(this.analyticsData)
        dest.writeInt(if (this.canScale) 1 else 0)
    }
}

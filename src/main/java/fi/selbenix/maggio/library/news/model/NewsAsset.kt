/*
 * Describes one news asset by its remote URL and local file name, read by Gson from JSON and
 * carried between Android components as a Parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsAsset(
    @SerializedName("remote_url")
    val url: String,
    @SerializedName("local_name")
    val localName: String
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsAsset> = Creator()
    }

    class Creator : Parcelable.Creator<NewsAsset> {
        /**
         * Reads url, then localName, which is the order writeToParcel writes them; if either
         * string comes back null, the !! throws.
         */
        override fun createFromParcel(`in`: Parcel) = NewsAsset(`in`.readString()!!, `in`.readString()!!)
        override fun newArray(size: Int): Array<NewsAsset?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.url)
        dest.writeString(this.localName)
    }
}

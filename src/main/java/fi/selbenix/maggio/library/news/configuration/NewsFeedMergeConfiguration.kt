/*
 * Describes how news feeds are merged: a function asset name, an optional timeout and the list of
 * feed URLs. The JSON keys come from the SerializedName annotations, and the object is passed
 * between components as a Parcelable. In the parcel, the asset string comes first, then a presence
 * flag with the optional timeout, then the URL count and each URL. createFromParcel must read
 * these in that same order.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.net.URL

data class NewsFeedMergeConfiguration(
    @SerializedName("function_asset") val functionAsset: String,
    @SerializedName("timeout") val _timeout: Int?,
    @SerializedName("urls") val urls: List<URL>,
) : Parcelable  {
    // Falls back to 5 when the configuration has no timeout
    val timeout: Int
        get() = _timeout ?: 5

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(functionAsset)
        // A presence flag precedes the optional timeout value
        if (_timeout == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(_timeout)
        }
        // The count tells the reader how many URLs follow. For example, two URLs write 2 and then
        // two serialized URL objects.
        dest.writeInt(urls.size)
        for (url in urls) {
            dest.writeSerializable(url)
        }
    }

    companion object CREATOR : Parcelable.Creator<NewsFeedMergeConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsFeedMergeConfiguration {
            val functionAsset = parcel.readString()!!

            // A zero flag restores a null timeout, so the timeout getter still falls back to 5
            // after a round trip.
            val timeout = if (parcel.readInt() != 0) {
                parcel.readInt()
            } else {
                null
            }

            val size = parcel.readInt()
            val array = ArrayList<URL>(size)
            repeat(size) {
                array.add(parcel.readSerializable() as URL)
            }

            return NewsFeedMergeConfiguration(functionAsset, timeout, array)
        }

        override fun newArray(size: Int): Array<NewsFeedMergeConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Models one article entry of a news feed as Gson reads it from JSON, and carries it between
 * Android components through a hand-written Parcelable form. The HTML body is kept as raw bytes
 * and is decoded as UTF-8 only when contentHTMLDocument is read. The UUID is parsed from id on
 * first use and then cached. writeToParcel and createFromParcel must stay field-for-field in the
 * same order, because a Parcel stores no field names. Each nullable list, Boolean or map is
 * preceded by a 0/1 presence flag.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.util.RawJsonAdapter
import java.nio.charset.StandardCharsets
import java.util.LinkedHashMap
import java.util.UUID

data class NewsArticleFeedArticle(
    @SerializedName("id") val id: String,
    @SerializedName("publisher_id") val publisherId: String,
    @SerializedName("analytics_data")
    @JsonAdapter(RawJsonAdapter::class)
    val analyticsData: String? = null,
    @SerializedName("layout") val layout: String? = null,
    @SerializedName("title") @JvmField val title: String? = null,
    @SerializedName("content_external_url") var contentExternalUrl: String? = null,
    @SerializedName("content_html_document") private val _contentHtmlDocument: ByteArray? = null,
    @SerializedName("photos") val photoGalleries: List<List<NewsPhoto>>? = null,
    @SerializedName("assets") val assets: List<NewsAsset>? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("share_link_url") val shareLinkUrl: String? = null,
    @SerializedName("access_entitlements") val accessEntitlements: List<String>? = null,
    @SerializedName("metered") val metered: Boolean? = null,
    @SerializedName("prefers_overlay_paywall") val prefersOverlayPaywall: Boolean = false,
    var rawValues: Map<String, Any?>? = null,
    private var _uuid: UUID? = null
) : NewsItem, Parcelable {

    /**
     * Decodes the bytes again on every read, so each access builds a new String; it is null when
     * no document bytes are held.
     */
    val contentHTMLDocument: String?
        get() = _contentHtmlDocument?.let { String(it, StandardCharsets.UTF_8) }

    override val itemType: NewsItem.NewsItemType get() = NewsItem.NewsItemType.ARTICLE

    /**
     * True only for a non-null, non-empty URL, because TextUtils.isEmpty counts both null and ""
     * as empty.
     */
    fun shouldBeLoadedFromExternalUrl(): Boolean = !TextUtils.isEmpty(contentExternalUrl)

    /**
     * Only publisherId, contentExternalUrl and title are carried into the NewsArticle; no other
     * field is passed.
     */
    fun makeArticle(): NewsArticle =
        NewsArticle(publisherId, contentExternalUrl = contentExternalUrl, title = title)

    fun uuid(): UUID {
        if (_uuid == null) {
            // UUID.fromString throws IllegalArgumentException when id is not in UUID form. The
            // parsed value is cached, so later calls skip parsing. A UUID restored from a parcel
            // is used as is, without parsing id again.
            _uuid = UUID.fromString(id)
        }
        return _uuid!!
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(publisherId)
        parcel.writeString(analyticsData)
        parcel.writeString(layout)
        parcel.writeString(title)
        parcel.writeString(contentExternalUrl)

        // writeByteArray stores null as length -1, and createByteArray reads that back as null, so
        // no flag is needed.
        parcel.writeByteArray(_contentHtmlDocument)

        // A presence flag is followed by the sizes. For example, galleries of 3 and 1 photos write
        // 1, 2, 3, three photos, 1, one photo.
        val galleries = photoGalleries
        if (galleries == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(galleries.size)
            galleries.forEach { gallery ->
                parcel.writeInt(gallery.size)
                gallery.forEach { it.writeToParcel(parcel, flags) }
            }
        }

        val assetsLocal = assets
        if (assetsLocal == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(assetsLocal.size)
            assetsLocal.forEach { it.writeToParcel(parcel, flags) }
        }

        parcel.writeString(type)
        parcel.writeString(shareLinkUrl)
        // writeStringList encodes null itself, so no presence flag is written here.
        parcel.writeStringList(accessEntitlements)
        // Three states take up to two ints: null writes 0, true writes 1 then 1, and false writes
        // 1 then 0.
        if (metered == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (metered) 1 else 0)
        }
        parcel.writeInt(if (prefersOverlayPaywall) 1 else 0)

        val rawValuesLocal = rawValues
        if (rawValuesLocal == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(rawValuesLocal.size)
            rawValuesLocal.forEach { (key, value) ->
                parcel.writeString(key)
                // writeValue throws RuntimeException for a type Parcel cannot marshal, so every
                // rawValues entry must be of a type Parcel can write.
                parcel.writeValue(value)
            }
        }

        // Writes the cached UUID even when it is null, so an instance whose uuid() was never
        // called stays unparsed after it is restored.
        parcel.writeSerializable(_uuid)
    }

    @Suppress("UNCHECKED_CAST")
    companion object CREATOR : Parcelable.Creator<NewsArticleFeedArticle> {
        override fun createFromParcel(parcel: Parcel): NewsArticleFeedArticle {
            // The !! fails fast if null was written for id or publisherId, rather than building an
            // instance with a null in a non-null field.
            val id = parcel.readString()!!
            val publisherId = parcel.readString()!!
            val analyticsData = parcel.readString()
            val layout = parcel.readString()
            val title = parcel.readString()
            val contentExternalUrl = parcel.readString()
            val contentHtmlDocument = parcel.createByteArray()

            // Reads follow the exact write order. List(n) runs its lambda once per index, in
            // order, so each gallery's size is read before that gallery's photos.
            val photoGalleries = if (parcel.readInt() == 0) {
                null
            } else {
                val outerSize = parcel.readInt()
                List(outerSize) {
                    val innerSize = parcel.readInt()
                    List(innerSize) { NewsPhoto.CREATOR.createFromParcel(parcel) }
                }
            }

            val assets = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                List(size) { NewsAsset.CREATOR.createFromParcel(parcel) }
            }

            val type = parcel.readString()
            val shareLinkUrl = parcel.readString()
            val accessEntitlements = parcel.createStringArrayList()

            val metered = if (parcel.readInt() == 0) {
                null
            } else {
                parcel.readInt() != 0
            }

            val prefersOverlayPaywall = parcel.readInt() != 0

            val rawValues = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                // Keys are read as nullable and LinkedHashMap keeps the written order; the cast at
                // the end is unchecked.
                val map = LinkedHashMap<String?, Any?>(size)
                repeat(size) {
                    val key = parcel.readString()
                    // readValue needs a class loader to rebuild Parcelable or Serializable values,
                    // so this class's loader is passed in.
                    val value = parcel.readValue(NewsArticleFeedArticle::class.java.classLoader)
                    map[key] = value
                }
                map as Map<String, Any?>
            }

            // readSerializable returns null when null was written.
            val uuid = parcel.readSerializable() as UUID?

            return NewsArticleFeedArticle(
                id = id,
                publisherId = publisherId,
                analyticsData = analyticsData,
                layout = layout,
                title = title,
                contentExternalUrl = contentExternalUrl,
                _contentHtmlDocument = contentHtmlDocument,
                photoGalleries = photoGalleries,
                assets = assets,
                type = type,
                shareLinkUrl = shareLinkUrl,
                accessEntitlements = accessEntitlements,
                metered = metered,
                prefersOverlayPaywall = prefersOverlayPaywall,
                rawValues = rawValues,
                _uuid = uuid
            )
        }

        /**
         * Returns an array of nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<NewsArticleFeedArticle?> = arrayOfNulls(size)
    }
}

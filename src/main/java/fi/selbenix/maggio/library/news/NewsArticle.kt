/*
 * Holds one news feed article: Gson maps the JSON fields named in @SerializedName onto constructor
 * properties, and derived getters turn the raw strings into enums, colors and fallback values. A
 * few values can be replaced after parsing; for the publisher id and the original index, the
 * overridden value wins over the feed value whenever it is set. The class also implements
 * Parcelable by hand, so writeToParcel and Creator.createFromParcel must visit the same fields in
 * the same order with the same presence flags. Child articles are nested NewsArticle instances
 * that are written and read recursively.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.maggio.library.news.model.NewsArticleType
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.model.NewsThumbnailCrop
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import java.net.URL
import java.util.Date
import java.util.UUID

/**
 * Every constructor parameter is part of the data class equals, hashCode and copy, including the
 * mutable vars. So changing children, the override fields or rawValues on an instance changes how
 * it compares to others.
 */
data class NewsArticle(
    @SerializedName("publisher_id")
    val feedPublisherId: String?,
    var overriddenPublisherId: String? = null,
    @JvmField
    @SerializedName("date")
    val date: Date? = null,
    @SerializedName("updated_date")
    val updatedDate: Date? = null,
    @SerializedName("kicker")
    val kicker: String? = null,
    @SerializedName("section_title")
    val sectionTitle: String? = null,
    @SerializedName("section_id")
    private val sectionId: String? = null,
    @SerializedName("list_layout_style")
    val listLayoutStyle: String? = null,
    @SerializedName("layout")
    val layout: String? = null,
    @SerializedName("content_external_url")
    var contentExternalUrl: String? = null,
    @SerializedName("summary")
    val headlineSummary: String? = null,
    @JvmField
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("photos")
    val photoGalleries: List<List<NewsPhoto>>? = null,
    @SerializedName("assets")
    val assets: List<NewsAsset>? = null,
    @SerializedName("list_group_title")
    val listGroupTitle: String? = null,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("status_label")
    val statusLabel: String? = null,
    @SerializedName("status_label_color")
    val statusLabelColorString: String? = null,
    @SerializedName("byline")
    val byline: String? = null,
    @SerializedName("metered_paywall")
    val meteredPaywallAccess: String? = null,
    @SerializedName("swipe_disabled")
    val swipeDisabled: Boolean = false,
    @SerializedName("background_color")
    val backgroundColorString: String? = null,
    @SerializedName("content_hash")
    val contentHash: String? = null,
    @SerializedName("parent")
    val parent: String? = null,
    @SerializedName("list_image_url")
    val listImageUrl: String? = null,
    @SerializedName("use_raw_list_image_url")
    val useRawListImageUrl: Boolean? = null,
    @SerializedName("thumbnail_crop")
    val thumbnailCrop: NewsThumbnailCrop? = null,
    @SerializedName("image_width")
    val imageWidth: Int = 0,
    @SerializedName("image_height")
    val imageHeight: Int = 0,
    @SerializedName("image_crop")
    val imageCrop: NewsImageCrop? = null,
    @SerializedName("collection_header_icon_asset")
    private val _collectionIconAsset: String? = null,
    @SerializedName("collection_header_title")
    val collectionTitle: String? = null,
    @SerializedName("collection_header_subtitle")
    private val _collectionSubtitle: String? = null,
    @SerializedName("children")
    var children: MutableList<NewsArticle>? = null,

    @SerializedName("impression_beacons")
    val impressionBeacons: List<URL>? = null,
    @SerializedName("external_browser_url")
    val externalBrowserUrl: URL? = null,
    @SerializedName("offline_enabled")
    val offlineEnabled: Boolean = false,

    @SerializedName("original_index")
    var feedOriginalIndex: Int? = null,

    // can be set after the original object has already been parsed
    var overriddenOriginalIndex: Int? = null,
    var sourceFeedUrl: String? = null,

    var rawValues: Map<String, Any>? = null
) : NewsItem, Parcelable {

    enum class MeteredPaywallAccess {
        METERED,
        NO_ACCESS,
        FREE;

        /**
         * Lowercasing the constant name gives the same spelling the feed uses, e.g. NO_ACCESS
         * becomes "no_access", which is the string matched in meteredPaywallAccessType.
         */
        override fun toString(): String {
            return name.lowercase()
        }
    }

    val meteredPaywallAccessType: MeteredPaywallAccess
        @JvmName("getMeteredPaywallAccess")
        get() {
            // Matching is exact and case sensitive, and no input fails. Null and "metered" give
            // METERED. Any other value, e.g. "FREE" in capitals, logs a warning and also falls
            // back to METERED.
            return when {
                meteredPaywallAccess == null || "metered" == meteredPaywallAccess -> MeteredPaywallAccess.METERED
                "no_access" == meteredPaywallAccess -> MeteredPaywallAccess.NO_ACCESS
                "free" == meteredPaywallAccess -> MeteredPaywallAccess.FREE
                else -> {
                    Log.warn("Unknown metered paywall access type, defaulting to metered: $meteredPaywallAccess")
                    return MeteredPaywallAccess.METERED
                }
            }
        }

    val articleType: NewsArticleType
        @JvmName("getType")
        get() {
            // A non-null type is uppercased and looked up by constant name, so "feature" becomes
            // FEATURE. A name with no constant makes valueOf throw; that is caught and logged, and
            // the result is NORMAL, the same as for a missing type.
            when (type) {
                null -> return NewsArticleType.NORMAL
                else -> {
                    try {
                        return NewsArticleType.valueOf(type.uppercase())
                    } catch (e: Exception) {
                        Log.error("Unsupported article type  $type")
                        return NewsArticleType.NORMAL
                    }
                }
            }
        }

    // The list is created on the first append, so children stays null until something is set or
    // appended. Readers, including writeToParcel, treat null and empty as different states.
    fun appendChild(article: NewsArticle) {
        if (children == null) children = arrayListOf()
        children!!.add(article)
    }

    fun backgroundColor(): Int {
        // The stored string is expected without a leading '#'. "FF0000" becomes "#FF0000", which
        // parses as opaque red. A null string becomes "#null" and a value that already has '#'
        // becomes "##…"; both fail to parse and yield TRANSPARENT.
        return try {
            Color.parseColor("#$backgroundColorString")
        } catch (e: Exception) {
            Color.TRANSPARENT
        }
    }

    val collectionIconAsset: String?
        get() {
            // The icon and subtitle are exposed only while collectionTitle is set. A feed that
            // sends a subtitle but no title reads back null here, although the raw value is still
            // kept and parceled.
            return if (collectionTitle == null) null else _collectionIconAsset
        }

    val collectionSubtitle: String?
        get() {
            return if (collectionTitle == null) null else _collectionSubtitle
        }
    val layoutStyle: String?
        get() {
            // listLayoutStyle takes precedence; layout is used only when listLayoutStyle is null.
            return listLayoutStyle ?: layout
        }

    val listLayoutStyleType: NewsListCellLayoutStyle
        get() {
            // if article type is feature, return featured regardless of the layout style field
            if (articleType == NewsArticleType.FEATURE) {
                return NewsListCellLayoutStyle.FEATURED
            } else {
                val layoutStyleValue = layoutStyle
                val style: NewsListCellLayoutStyle
                // A missing style gives NONE, while a present but unmatched one, e.g. a misspelled
                // name, gives UNRECOGNIZED. Callers can therefore tell absent from unknown.
                if (layoutStyleValue != null) {
                    style = try {
                        NewsListCellLayoutStyle.valueOf(layoutStyleValue.uppercase())
                    } catch (e: Exception) {
                        NewsListCellLayoutStyle.UNRECOGNIZED
                    }
                } else {
                    style = NewsListCellLayoutStyle.NONE
                }
                return style
            }
        }

    override val itemType : NewsItem.NewsItemType
        get() {
            return NewsItem.NewsItemType.ARTICLE
        }

    val originalIndex: Int
        get() {
            // The override set after parsing wins over the feed's original_index. If both are
            // null, RAssert.assert receives false, and if execution continues the getter returns
            // 0.
            var index = overriddenOriginalIndex
            if (index == null) {
                index = feedOriginalIndex
            }
            RAssert.assert(index != null)
            return index ?: 0
        }

    /**
     * id field may be null -> we must generate unique id when needed
     */
    val publisherId: String
        get() {
            // The override wins over the feed id. When both are null, a random UUID is stored in
            // overriddenPublisherId, so later reads return the same id and the id travels through
            // the parcel. Because that field is a constructor var, the first read can change
            // equals and hashCode.
            var id = overriddenPublisherId
            if (id == null) {
                id = feedPublisherId
            }
            RAssert.assert(id != null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                overriddenPublisherId = id
            }
            return id
        }

    val isContentless: Boolean
        get() {
            // Null and "" both count as contentless. A blank string such as " " does not.
            return contentExternalUrl == null || contentExternalUrl!!.isEmpty()
        }

    fun shouldBeLoadedFromExternalUrl(): Boolean {
        // TextUtils.isEmpty is true for null or zero length, so this is always the negation of
        // isContentless.
        return !TextUtils.isEmpty(this.contentExternalUrl)
    }

    fun statusLabelColor(): Int {
        // Parses the same way as backgroundColor: '#' is prepended, and any parse failure,
        // including a null string, gives TRANSPARENT.
        return try {
            Color.parseColor("#$statusLabelColorString")
        } catch (e: Exception) {
            Color.TRANSPARENT
        }
    }

    // Returning 0 declares that the parcel carries no file descriptors.
    override fun describeContents() = 0

    // The write order here is the wire format, and createFromParcel reads it back field by field
    // in exactly this order. Adding, removing or reordering a field on only one side shifts every
    // later read.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(feedPublisherId)
        dest.writeString(overriddenPublisherId)
        dest.writeSerializable(date)
        dest.writeSerializable(updatedDate)
        dest.writeString(kicker)
        dest.writeString(sectionTitle)
        dest.writeString(sectionId)
        dest.writeString(listLayoutStyle)
        dest.writeString(layout)
        dest.writeString(contentExternalUrl)
        dest.writeString(headlineSummary)
        dest.writeString(title)
        // Nullable lists use a presence int (0 = null, 1 = present) followed by the size and the
        // elements. Galleries are nested: [[a, b], [c]] is written as 1, 2, 2, a, b, 1, c.
        if (this.photoGalleries == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.photoGalleries.size)
            for (photoGallery in this.photoGalleries) {
                dest.writeInt(photoGallery.size)
                for (photo in photoGallery) {
                    photo.writeToParcel(dest, flags)
                }
            }
        }
        if (this.assets == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.assets.size)
            for (asset in this.assets) {
                asset.writeToParcel(dest, flags)
            }
        }
        dest.writeString(listGroupTitle)
        dest.writeString(type)
        dest.writeString(statusLabel)
        dest.writeString(statusLabelColorString)
        dest.writeString(byline)
        dest.writeString(meteredPaywallAccess)
        // Non-null booleans are written as 0 or 1 ints.
        dest.writeInt(if (swipeDisabled) 1 else 0)
        dest.writeString(backgroundColorString)
        dest.writeString(contentHash)
        dest.writeString(parent)
        dest.writeString(listImageUrl)
        // The nullable Boolean needs two ints to keep three states apart: null is written as 0;
        // false as 1, 0; true as 1, 1.
        if (this.useRawListImageUrl == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (useRawListImageUrl!!) 1 else 0)
        }
        if (this.thumbnailCrop == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            this.thumbnailCrop.writeToParcel(dest, flags)
        }
        dest.writeInt(this.imageWidth)
        dest.writeInt(this.imageHeight)
        if (this.imageCrop == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Only the constant name is written, and the reader rebuilds it with
            // NewsImageCrop.valueOf. The name must therefore exist in that enum when the parcel is
            // read.
            dest.writeString(this.imageCrop.name)
        }
        // The private backing fields are written, not the title-gated getters. Icon and subtitle
        // therefore survive a round trip even when collectionTitle is null.
        dest.writeString(_collectionIconAsset)
        dest.writeString(collectionTitle)
        dest.writeString(_collectionSubtitle)
        if (this.children == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.children!!.size)
            for (child in this.children!!) {
                // Each child writes its full field list, including its own children, so the
                // nesting depth of the tree is preserved.
                child.writeToParcel(dest, flags)
            }
        }
        if (this.impressionBeacons == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.impressionBeacons.size)
            for (beacon in this.impressionBeacons) {
                // URL is Serializable, so each beacon goes through Java serialization and is read
                // back with a cast to URL.
                dest.writeSerializable(beacon)
            }
        }
        // writeSerializable accepts null directly, so no presence flag is needed here; the reader
        // casts the result to URL?.
        dest.writeSerializable(externalBrowserUrl)
        dest.writeInt(if (offlineEnabled) 1 else 0)
        // Nullable Ints use the same presence flag as the lists: 0 for null, or 1 followed by the
        // value.
        if (feedOriginalIndex == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(feedOriginalIndex!!)
        }
        if (overriddenOriginalIndex == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(overriddenOriginalIndex!!)
        }
        dest.writeString(sourceFeedUrl)
        // Copying to a local lets the var be smart-cast to non-null. Each value goes through
        // Parcel.writeValue, which handles only the types Parcel supports and throws for others.
        val raw = rawValues
        if (raw == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(raw.size)
            for ((key, value) in raw) {
                dest.writeString(key)
                dest.writeValue(value)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsArticle> = Creator()
    }

    class Creator : Parcelable.Creator<NewsArticle> {

        /**
         * Reads follow writeToParcel's order one to one. Each presence int decides whether the
         * matching value follows.
         */
        override fun createFromParcel(`in`: Parcel): NewsArticle {
            val feedPublisherId = `in`.readString()
            val overriddenPublisherId = `in`.readString()
            // readSerializable returns null for a null that was written, so the nullable cast
            // keeps missing dates as null.
            val date = `in`.readSerializable() as Date?
            val updatedDate = `in`.readSerializable() as Date?
            val kicker = `in`.readString()
            val sectionTitle = `in`.readString()
            val sectionId = `in`.readString()
            val listLayoutStyle = `in`.readString()
            val layout = `in`.readString()
            val contentExternalUrl = `in`.readString()
            val headlineSummary = `in`.readString()
            val title = `in`.readString()

            val photoGalleries : ArrayList<ArrayList<NewsPhoto>>?
            if (`in`.readInt() == 0)
                photoGalleries = null
            else {
                val photoGalleriesSize : Int = `in`.readInt()
                // Capacities come from the written sizes, so each list is allocated once at its
                // final size.
                photoGalleries = ArrayList(photoGalleriesSize)
                for (i in 0 until photoGalleriesSize) {
                    val photoGallerySize : Int = `in`.readInt()
                    val photoGallery = ArrayList<NewsPhoto>(photoGallerySize)
                    for (j in 0 until photoGallerySize) {
                        // Photos, assets and thumbnail crops delegate to their own CREATORs. These
                        // must consume exactly the bytes their writeToParcel produced.
                        photoGallery.add(NewsPhoto.CREATOR.createFromParcel(`in`))
                    }
                    photoGalleries.add(photoGallery)
                }
            }

            val assets : ArrayList<NewsAsset>?
            if (`in`.readInt() == 0)
                assets = null
            else  {
                val assetsSize : Int =  `in`.readInt()
                assets = ArrayList(assetsSize)
                for (i in 0 until assetsSize) {
                    assets.add(NewsAsset.CREATOR.createFromParcel(`in`))
                }
            }

            val listGroupTitle = `in`.readString()
            val type = `in`.readString()
            val statusLabel = `in`.readString()
            val statusLabelColorString = `in`.readString()
            val byline = `in`.readString()
            val meteredPaywallAccess : String? = `in`.readString()
            val swipeDisabled = `in`.readInt() != 0
            val backgroundColorString = `in`.readString()
            val contentHash = `in`.readString()
            val parent = `in`.readString()
            val listImageUrl = `in`.readString()

            val useRawListImageUrl : Boolean?
            if (`in`.readInt() == 0)
                useRawListImageUrl = null
            else
                useRawListImageUrl = `in`.readInt() != 0

            val thumbnailCrop : NewsThumbnailCrop?
            if (`in`.readInt() == 0)
                thumbnailCrop = null
            else
                thumbnailCrop = NewsThumbnailCrop.CREATOR.createFromParcel(`in`)

            val imageWidth = `in`.readInt()
            val imageHeight = `in`.readInt()

            val imageCrop : NewsImageCrop?
            if (`in`.readInt() == 0)
                imageCrop = null
            else
                imageCrop = NewsImageCrop.valueOf(`in`.readString()!!)

            val _collectionIconAsset : String? = `in`.readString()
            val collectionTitle : String? = `in`.readString()
            val _collectionSubtitle : String? = `in`.readString()

            val children : ArrayList<NewsArticle>?
            if (`in`.readInt() == 0)
                children = null
            else {
                val childrenSize = `in`.readInt()
                children = ArrayList(childrenSize)
                for (i in 0 until childrenSize) {
                    // Children are rebuilt recursively through the same CREATOR, restoring the
                    // full subtree.
                    children.add(NewsArticle.CREATOR.createFromParcel(`in`))
                }
            }

            val impressionBeacons : ArrayList<URL>?
            if (`in`.readInt() == 0)
                impressionBeacons = null
            else {
                val beaconsSize = `in`.readInt()
                impressionBeacons = ArrayList<URL>(beaconsSize)
                for (i in 0 until beaconsSize) {
                    impressionBeacons.add(`in`.readSerializable() as URL)
                }
            }

            val externalUrl = `in`.readSerializable() as URL?
            val offlineEnabled = `in`.readInt() != 0

            // This value becomes feedOriginalIndex; the next one is the override.
            val newsOriginalIndex : Int?
            if (`in`.readInt() == 0)
                newsOriginalIndex = null
            else
                newsOriginalIndex = `in`.readInt()

            val overriddenOriginalIndex : Int?
            if (`in`.readInt() == 0)
                overriddenOriginalIndex = null
            else
                overriddenOriginalIndex = `in`.readInt()

            val sourceFeedUrl = `in`.readString()

            // LinkedHashMap keeps the entries in the order they were written. readValue uses
            // NewsArticle's class loader so Parcelable values of app classes can be resolved. The
            // !! relies on values being non-null, which the map's type requires.
            val rawValues : LinkedHashMap<String, Any>?
            if (`in`.readInt() == 0)
                rawValues = null
            else {
                val mapSize = `in`.readInt()
                rawValues = LinkedHashMap(mapSize)
                for (i in 0 until mapSize)
                    rawValues.put(`in`.readString()!!, `in`.readValue(
                        NewsArticle::class.java.getClassLoader()
                    )!!)
            }

            // Arguments are positional and must follow the constructor's parameter order. Most are
            // String?, so swapping two of them would still compile and silently mix up fields.
            return NewsArticle(feedPublisherId, overriddenPublisherId, date, updatedDate,
                kicker, sectionTitle, sectionId, listLayoutStyle, layout, contentExternalUrl, headlineSummary, title, photoGalleries, assets,
                listGroupTitle, type, statusLabel, statusLabelColorString, byline, meteredPaywallAccess, swipeDisabled, backgroundColorString, contentHash, parent,
                listImageUrl, useRawListImageUrl, thumbnailCrop, imageWidth, imageHeight, imageCrop, _collectionIconAsset, collectionTitle, _collectionSubtitle,
                children, impressionBeacons, externalUrl, offlineEnabled, newsOriginalIndex, overriddenOriginalIndex, sourceFeedUrl, rawValues)
        }

        /**
         * Returns an array of nulls of the requested size, as Parcelable.Creator requires for
         * typed array creation.
         */
        override fun newArray(size: Int): Array<NewsArticle?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Models the kinds of spread the reader shows: a single cover page, a single back page, a two-page
 * spread and an ad, each with a UUID that is random unless one is passed in. Each subclass writes
 * its page or ad first and its id last, and its CREATOR reads them back in that order, so ids
 * survive parcelling. Shared getters switch over the kind to give item count, bookmark page,
 * content ids, aspect ratio, whether ads may follow, and zoomability.
 */
package fi.selbenix.maggio.reader.editions

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.unit.IntSize
import java.util.UUID

sealed class EditionsSpreadModel(open val id : UUID = UUID.randomUUID()) : Parcelable {

  class Cover(val page : Page, override val id : UUID = UUID.randomUUID()) : EditionsSpreadModel(id) {

    override fun describeContents() = 0

    override fun writeToParcel(dest : Parcel, flags : Int) {
      dest.writeParcelable(page, flags)
      // The id goes after the page, so createFromParcel must read the page before the UUID.
      dest.writeSerializable(id)
    }

    companion object CREATOR : Parcelable.Creator<Cover> {
      override fun createFromParcel(parcel : Parcel) : Cover {
        val page = parcel.readParcelable<Page>(Cover::class.java.classLoader)!!
        val id = parcel.readSerializable() as UUID
        return Cover(page, id)
      }

      override fun newArray(size : Int) : Array<Cover?> {
        return arrayOfNulls(size)
      }
    }
  }

  class Back(val page : Page, override val id : UUID = UUID.randomUUID()) : EditionsSpreadModel(id) {

    override fun describeContents() = 0

    override fun writeToParcel(dest : Parcel, flags : Int) {
      dest.writeParcelable(page, flags)
      dest.writeSerializable(id)
    }

    companion object CREATOR : Parcelable.Creator<Back> {
      override fun createFromParcel(parcel : Parcel) : Back {
        val page = parcel.readParcelable<Page>(Back::class.java.classLoader)!!
        val id = parcel.readSerializable() as UUID
        return Back(page, id)
      }

      override fun newArray(size : Int) : Array<Back?> {
        return arrayOfNulls(size)
      }
    }
  }

  class Spread(val left : Page, val right : Page, override val id : UUID = UUID.randomUUID()) : EditionsSpreadModel(id) {

    override fun describeContents() = 0

    override fun writeToParcel(dest : Parcel, flags : Int) {
      dest.writeParcelable(left, flags)
      dest.writeParcelable(right, flags)
      dest.writeSerializable(id)
    }

    companion object CREATOR : Parcelable.Creator<Spread> {
      override fun createFromParcel(parcel : Parcel) : Spread {
        val left = parcel.readParcelable<Page>(Spread::class.java.classLoader)!!
        val right = parcel.readParcelable<Page>(Spread::class.java.classLoader)!!
        val id = parcel.readSerializable() as UUID
        return Spread(left, right, id)
      }

      override fun newArray(size : Int) : Array<Spread?> {
        return arrayOfNulls(size)
      }
    }
  }

  class Ad(val ad : EditionsAd, override val id : UUID = UUID.randomUUID()) : EditionsSpreadModel(id) {

    override fun describeContents() = 0

    override fun writeToParcel(dest : Parcel, flags : Int) {
      dest.writeParcelable(ad, flags)
      dest.writeSerializable(id)
    }

    companion object CREATOR : Parcelable.Creator<Ad> {
      override fun createFromParcel(parcel : Parcel) : Ad {
        val ad = parcel.readParcelable<EditionsAd>(Ad::class.java.classLoader)!!
        val id = parcel.readSerializable() as UUID
        return Ad(ad, id)
      }

      override fun newArray(size : Int) : Array<Ad?> {
        return arrayOfNulls(size)
      }
    }
  }

  /**
   * Pages shown by this spread: two for a two-page spread, one for every other kind, ads included.
   */
  val numItems : Int
    get() {
      return when (this) {
        is Spread -> 2
        else      -> 1
      }
    }

  /**
   * A two-page spread is bookmarked by its left page; ads cannot be bookmarked.
   */
  val pageForBookmark : Page?
    get() {
      return when (this) {
        is Cover  -> page
        is Back   -> page
        is Spread -> left
        is Ad     -> null
      }
    }

  /**
   * Ads have no page, so they report their own spread id.
   */
  val contentIds : List<UUID>
    get() {
      return when (this) {
        is Cover  -> listOf(page.id)
        is Back   -> listOf(page.id)
        is Spread -> listOf(left.id, right.id)
        is Ad     -> listOf(id)
      }
    }

  /**
   * Unzoomed cover and back pages get double width so a single page fills a spread-shaped frame.
   * For example, a 650x1000 page gives 1.3 unzoomed and 0.65 zoomed. A two-page spread always
   * doubles the left page width, whatever the zoom, and uses the left page height. Ads return NaN.
   */
  fun aspectRatio(isZoomed : Boolean) : Float {
    val paperWidth : Int
    val pageSize : IntSize
    when (this) {
      is Cover    -> {
        pageSize = page.size
        paperWidth = if (isZoomed) pageSize.width else pageSize.width * 2
      }
      is Back     -> {
        pageSize = page.size
        paperWidth = if (isZoomed) pageSize.width else pageSize.width * 2
      }
      is Spread   -> {
        pageSize = left.size
        paperWidth = left.size.width * 2
      }
      is Ad       -> {
        return Float.NaN
      }
    }
    return paperWidth.toFloat() / pageSize.height
  }

  /**
   * True for an ad, or when any page of the spread sets noAdsAfter, so no ad directly follows
   * another ad.
   */
  val noAdsAfter : Boolean
    get() {
      return when (this) {
        is Cover  -> page.noAdsAfter
        is Back   -> page.noAdsAfter
        is Spread -> left.noAdsAfter || right.noAdsAfter
        is Ad     -> true
      }
    }

  val isAd : Boolean
    get() = this is Ad

  /**
   * False for non-ad spreads, because the safe cast yields null.
   */
  val isDynamicAd : Boolean
    get() = (this as? Ad)?.ad is EditionsAd.Dynamic

  /**
   * Every kind except an ad can be zoomed.
   */
  val isZoomable : Boolean
    get() = this !is Ad

}

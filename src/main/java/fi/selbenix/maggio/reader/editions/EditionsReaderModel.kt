/*
 * Holds one edition together with its ordered spreads for the reader and lets the pair travel
 * through a Parcel. Page size and aspect ratios are taken from the first cover spread found in the
 * list, so every spread is measured against that cover. invalidate walks the ad spreads and calls
 * each static ad's SlotAdFlight invalidate through reflection, logging rather than throwing on
 * failure.
 */
package fi.selbenix.maggio.reader.editions

import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.unit.IntSize
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.Log
import java.lang.reflect.Method
import java.util.UUID

data class EditionsReaderModel(val edition : LegacyEdition, val spreads : List<EditionsSpreadModel>) : Parcelable {

  val numSpreads = spreads.size
  /**
   * Evaluated once when the model is built, unlike the getters below, which recompute on every
   * read.
   */
  val spreadsWithoutAds = spreads.filter { !it.isAd }
  val numSpreadsWithoutAds = spreadsWithoutAds.size

  val contentIds : List<UUID>
    get() {
      // Ad spreads contribute their own spread id, while cover, back and two-page spreads
      // contribute their page ids, in spread order.
      return spreads
              .flatMap { it.contentIds }
    }

  // Falls back to a default size when the edition has no cover
  val originalPageSize : IntSize
    get() {
      val cover = spreads.filterIsInstance<EditionsSpreadModel.Cover>().firstOrNull()
      return cover?.page?.originalSize ?: IntSize(650, 1000)
    }

  val pageSize : IntSize
    get() {
      // Uses the cover page's size rather than its original size.
      val cover = spreads.filterIsInstance<EditionsSpreadModel.Cover>().firstOrNull()
      return cover?.page?.size ?: IntSize(650, 1000)
    }

  val pageAspectRatio : Float
    get() = pageSize.width.toFloat() / pageSize.height

  val spreadAspectRatio : Float
    get() = (pageSize.width * 2).toFloat() / pageSize.height


  /**
   * Only static ads with a non-null flight are touched; dynamic ads and non-ad spreads are
   * skipped.
   */
  fun invalidate() {
    for (spread in spreads) {
      if (spread is EditionsSpreadModel.Ad) {
        val ad = spread.ad
        if (ad is EditionsAd.Static) {
          ad.slotAdFlight?.let { invalidateSlotAdFlight(it) }
        }
      }
    }
  }

  private fun getInvalidateSlotAdFlightMethod() : Method {
    return SlotAdFlight::class.java.getDeclaredMethod("invalidate")
  }

  // SlotAdFlight.invalidate is not accessible, so it is called through reflection
  private fun invalidateSlotAdFlight(slotAdFlight : SlotAdFlight) {
    try {
      getInvalidateSlotAdFlightMethod().let {
        // Any failure, such as the method not being found, is caught below and logged.
        it.isAccessible = true
        it.invoke(slotAdFlight)
      }
    }
    catch (e : Exception) {
      Log.error(e)
    }
  }

  override fun describeContents() = 0

  override fun writeToParcel(dest : Parcel, flags : Int) {
    // Write order is edition, count, then each spread; createFromParcel reads in exactly this
    // order.
    edition.writeToParcel(dest, flags)
    dest.writeInt(spreads.size)
    for (spread in spreads) {
      dest.writeParcelable(spread, flags)
    }
  }

  companion object CREATOR : Parcelable.Creator<EditionsReaderModel> {
    override fun createFromParcel(parcel : Parcel) : EditionsReaderModel {
      val edition = LegacyEdition.CREATOR.createFromParcel(parcel)
      val size = parcel.readInt()
      val spreads = ArrayList<EditionsSpreadModel>(size)
      // Reads exactly the written count; the non-null assertion throws if a null entry comes back.
      repeat((0 until size).count()) {
        spreads.add(parcel.readParcelable(EditionsReaderModel::class.java.classLoader)!!)
      }
      return EditionsReaderModel(edition, spreads)
    }

    override fun newArray(size : Int) : Array<EditionsReaderModel?> {
      return arrayOfNulls(size)
    }
  }
}

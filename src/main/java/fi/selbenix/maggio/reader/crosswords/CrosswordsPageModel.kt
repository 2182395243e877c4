/*
 * Carries the crosswords of one page and makes them Parcelable: writeToParcel puts the list size
 * first and then each crossword in its own parcel form, and the private constructor reads the size
 * and then that many crosswords, so both must keep the same order.
 */
package fi.selbenix.maggio.reader.crosswords

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class CrosswordsPageModel(
  @SerializedName("crosswords") val crosswords: ArrayList<CrosswordsModel>
)  : Parcelable {

  /**
   * A size of zero yields an empty list.
   */
  private constructor(parcel: Parcel) : this(
    parcel.readInt().let { size ->
      ArrayList<CrosswordsModel>(size).also {
        for (index in 0 until size) {
          it.add(CrosswordsModel.CREATOR.createFromParcel(parcel))
        }
      }
    }
  )


  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(crosswords.size)
    crosswords.forEach { it.writeToParcel(parcel, flags) }
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<CrosswordsPageModel> {

    override fun createFromParcel(parcel: Parcel): CrosswordsPageModel {
      return CrosswordsPageModel(parcel)
    }

    override fun newArray(size: Int): Array<CrosswordsPageModel?> {
      return arrayOfNulls(size)
    }
  }
}

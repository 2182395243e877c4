/*
 * Wraps one UUID for a model item as a Parcelable. writeToParcel writes it with writeSerializable,
 * and CREATOR reads it back with readSerializable cast to UUID, so the two sides must stay
 * matched.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class Position(
    val modelItemId: UUID
) : Parcelable {
    override fun describeContents() =
        0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(modelItemId)
    }
    companion object CREATOR : Parcelable.Creator<Position> {
        override fun createFromParcel(parcel: Parcel) =
            Position(
                parcel.readSerializable() as UUID
            )
        override fun newArray(size: Int): Array<Position?> =
            arrayOfNulls(size)
    }
}

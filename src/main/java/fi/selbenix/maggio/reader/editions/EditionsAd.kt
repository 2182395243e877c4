/*
 * Models an ad in an edition as one of two Parcelable kinds. Static holds a container file plus an
 * ad ID, a SlotAdFlight, or both. Dynamic holds only a SlotAdFlight. Each kind writes its fields
 * to a Parcel and reads them back in the same order through its own CREATOR and private
 * constructor.
 */
package fi.selbenix.maggio.reader.editions

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.ads.SlotAdFlight

import java.io.File

sealed class EditionsAd : Parcelable {
    data class Static(
        val adId: String?,
        val containerPath: File,
        val slotAdFlight: SlotAdFlight?
    ) : EditionsAd() {
        /**
         * Rejects a Static that has neither identifier, while either one alone is accepted. The
         * Parcel constructor runs this check too, so a parcel holding two nulls fails on read.
         */
        init {
            if (adId == null && slotAdFlight == null) {
                throw IllegalArgumentException("Ad ID and SlotAdFlight can't be both null")
            }
        }

        /**
         * The field order must match writeToParcel: a string, then a serialized File, then a
         * parcelable. adId and slotAdFlight may come back null.
         */
        private constructor(parcel: Parcel) : this(
            adId = parcel.readString(),
            containerPath = parcel.readSerializable() as File,
            slotAdFlight = parcel.readParcelable(Static::class.java.classLoader)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(adId)
            parcel.writeSerializable(containerPath)
            parcel.writeParcelable(slotAdFlight, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        @Suppress("UNUSED")
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Static> = Creator()
        }

        class Creator : Parcelable.Creator<Static> {
            override fun createFromParcel(parcel: Parcel): Static = Static(parcel)

            override fun newArray(size: Int): Array<Static?> = arrayOfNulls(size)
        }
    }

    data class Dynamic(val slotAdFlight: SlotAdFlight) : EditionsAd() {

        /**
         * The !! turns a null parcelable read into a NullPointerException, because Dynamic
         * requires a flight.
         */
        private constructor(parcel: Parcel) : this(
            slotAdFlight = parcel.readParcelable(Dynamic::class.java.classLoader)!!
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(slotAdFlight, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        @Suppress("UNUSED")
        companion object {
            @JvmField val CREATOR: Parcelable.Creator<Dynamic> = Creator()
        }

        class Creator : Parcelable.Creator<Dynamic> {
            override fun createFromParcel(parcel: Parcel): Dynamic = Dynamic(parcel)

            override fun newArray(size: Int): Array<Dynamic?> = arrayOfNulls(size)
        }
    }
}

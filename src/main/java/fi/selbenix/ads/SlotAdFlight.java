/*
 * Parcelable record tying an Ad to the slot name it was chosen for, plus a flag marking whether it
 * has been placed in an ad view. invalidate asks the AdManager singleton to drop this flight
 * unless setUsedInAdView was called first, so call order decides whether invalidation happens.
 */
package fi.selbenix.ads;

import android.os.Parcel;
import android.os.Parcelable;

public final class SlotAdFlight implements Parcelable {
    public static final Creator<SlotAdFlight> CREATOR = new Creator<SlotAdFlight>() {
        @Override
        public SlotAdFlight createFromParcel(Parcel in) {
            return new SlotAdFlight(in);
        }

        @Override
        public SlotAdFlight[] newArray(int size) {
            return new SlotAdFlight[size];
        }
    };

    private final Ad mAd;
    private final String mSlotName;
    private boolean mUsedInAdView;

    public SlotAdFlight(final Ad ad, final String slotName) {
        mAd = ad;
        mSlotName = slotName;
    }

    /**
     * Reads fields in the order writeToParcel writes them (ad, slot name, flag byte); changing one
     * side alone breaks unparcelling.
     */
    public SlotAdFlight(Parcel in) {
        mAd = (Ad) in.readParcelable(Ad.class.getClassLoader());
        mSlotName = in.readString();
        mUsedInAdView = in.readByte() != 0;
    }

    public Ad getAd() {
        return mAd;
    }

    public String getSlotName() {
        return mSlotName;
    }

    /**
     * Once the flight is marked as used, invalidate is a no-op, so an ad already in a view is
     * never withdrawn.
     */
    public void invalidate() {
        if (mUsedInAdView) {
            return;
        }
        AdManager.getInstance().invalidateSlotAdFlight(this);
    }

    public void setUsedInAdView() {
        mUsedInAdView = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAd, flags);
        dest.writeString(mSlotName);
        dest.writeByte((byte) (mUsedInAdView ? 1 : 0));
    }
}

/*
 * Immutable pairing of a slot ad flight with a spread index, both fixed at construction and only
 * read afterwards.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.SlotAdFlight;

public class SlotAdInfo {
    private final SlotAdFlight mSlotAdFlight;
    private final int mSpreadIndex;

    public SlotAdInfo(SlotAdFlight slotAdFlight, int spreadIndex) {
        mSlotAdFlight = slotAdFlight;
        mSpreadIndex = spreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }
}

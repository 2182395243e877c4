/*
 * Contract for choosing an ad for each slot, taking display feedback, enabling ads, and reading or
 * setting its state as a string.
 */
package fi.selbenix.ads;

import java.util.List;

interface ISlotAdSelector {
    void adDidDisplay(String slot, String ad);
    void adDidNotDisplay(String slot, String ad);
    void enableAd(String ad);
    String getAd(String slot);
    String getState();
    List<SlotAdInfo> getAdList();
    void release();
    void setState(String state);
}

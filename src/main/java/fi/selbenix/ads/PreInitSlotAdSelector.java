/*
 * Implements ISlotAdSelector with no behaviour. Every state, list and display call only logs a
 * warning, and every query returns null. release and getAd stay silent. A caller can therefore use
 * it before a working selector exists, without null checks on the selector itself.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

import java.util.List;

class PreInitSlotAdSelector implements ISlotAdSelector {
    @Override
    public void release() {

    }

    @Override
    public String getState() {
        Log.warn("Slot ad selector has not been injected.");
        return null;
    }

    @Override
    public void setState(final String state) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public List<SlotAdInfo> getAdList() {
        Log.warn("Slot ad selector has not been injected.");
        return null;
    }

    /**
     * Unlike the other queries, getAd logs nothing, so repeated per-slot lookups add no warnings.
     */
    @Override
    public String getAd(@NonNull final String slot) {
        return null;
    }

    @Override
    public void adDidDisplay(@NonNull final String slot, @NonNull final String id) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void adDidNotDisplay(@NonNull final String slot, @NonNull final String id) {
        Log.warn("Slot ad selector has not been injected.");
    }

    @Override
    public void enableAd(String identifier) {
        Log.warn("Slot ad selector has not been injected.");
    }
}

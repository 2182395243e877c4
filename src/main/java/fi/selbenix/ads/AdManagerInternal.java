/*
 * Abstract contract with no state or behaviour of its own, through which ads code reaches an ad
 * manager's executor, MRAID event processing, the ad identifiers of a container directory, MRAID
 * copying, error analytics reporting, and the registering and invalidating of slot ad flights.
 */
package fi.selbenix.ads;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class AdManagerInternal {
    public AdManagerInternal() {
    }

    public abstract void addErrorAnalyticsEvent(JSONArray jSONArray, JSONObject jSONObject);

    public abstract boolean copyMraid(String str, File file);

    public abstract List<String> getAdIdentifiers(File file);

    public abstract RichieMraidEventProcessor getEventProcessor();

    public abstract Executor getExecutor();

    public abstract void invalidateSlotAdFlight(SlotAdFlight slotAdFlight);

    public abstract boolean isDownloadingSlotAds();

    public abstract void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight);
}

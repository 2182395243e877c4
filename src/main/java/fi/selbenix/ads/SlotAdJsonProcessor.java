/*
 * Turns ad selector output into ads on disk. processAd parses a JSON object holding the new
 * selector state and a chosen id, then loads that ad through AdLoading. processAdList reconciles
 * the listed ads with the stored ones, reporting each through the callback, then deletes stored
 * ads that are not listed. Both methods log exceptions instead of throwing them.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Parse JSON returned by the ad selector.
class SlotAdJsonProcessor {

    // Process JSON response for an ad and return a processing result.
    public static AdProcessingResult processAd(String adSelectorStateResult, AdLoading adLoader, File adsPath) {
        String currentState = null;
        try {
            // {
            //    "currentState": "{\"seenAds\":[655,657,658]}",
            //    "id": "familyvid_14_16_5:sk"
            // }
            JSONObject jsonObject = new JSONObject(adSelectorStateResult);

            // getString throws when a key is absent. A missing "currentState" therefore yields a
            // null state, while a missing "id" still keeps the parsed state.
            currentState = jsonObject.getString("currentState");
            String id = jsonObject.getString("id");
            Ad result = null;
            // A JSON null id reads back from getString as the text "null", so this check skips
            // loading when no ad was chosen.
            if (id != null && !"null".equals(id)) {
                result = adLoader.getAd(id, adsPath);
            }

            return new AdProcessingResult(currentState, result);
        } catch (Exception e) {
            Log.warn(e);
        }

        // Reached only after an exception, carrying whatever state was parsed before the failure,
        // with no ad.
        return new AdProcessingResult(currentState, null);
    }

    // Load all ads of the list from their URLs and delete stored ads that are no longer listed.
    public static void processAdList(List<SlotAdInfo> adList,
                            AdManagerInternal adManager,
                            AdLoading adLoader,
                            File directory,
                            ProcessAdListCallback callback) {

        try {
            List<String> downloadedAds = new ArrayList<>();
            for (SlotAdInfo info : adList) {
                String id = info.getId();
                URL url = info.getUrl();
                long byteSize = info.getByteSize();

                // A stored ad is reused only when its remote URL equals the listed one. A null
                // stored ad gives a null storedUrl, the comparison fails, and the ad is deleted
                // and loaded again.
                if (adLoader.hasLoadedAd(id, directory)) {
                    Ad ad = adLoader.getAd(id, directory);
                    URL storedUrl = null;
                    if (ad != null) {
                        storedUrl = ad.getRemoteURL();
                    }
                    if (url.equals(storedUrl)) {
                        // Ad already loaded
                        callback.onEnableAd(id);
                    } else {
                        adLoader.deleteAd(id, directory);
                        adLoader.loadAd(id, url, byteSize, directory);
                        callback.onDownloadAd(id);
                    }
                } else {
                    adLoader.loadAd(id, url, byteSize, directory);
                    callback.onDownloadAd(id);
                }
                // Each listed id is recorded whether it was enabled or downloaded, so
                // deleteRemovedAds keeps it.
                downloadedAds.add(id);
            }
            // Runs only when the loop finishes; an exception partway through skips deletion, so
            // stored ads are not removed based on a partial list.
            deleteRemovedAds(adManager, adLoader, directory, downloadedAds);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    private static void deleteRemovedAds(AdManagerInternal adManager,
                                  AdLoading adLoader,
                                  File directory,
                                  List<String> downloadedAds) {
        for (String ad : adManager.getAdIdentifiers(directory)) {
            if (!downloadedAds.contains(ad)) {
                // Ad was removed, delete
                adLoader.deleteAd(ad, directory);
            }
        }
    }

    /**
     * Pairs the state string to persist with the ad to show; either value may be null.
     */
    public static class AdProcessingResult {
        final String state;
        final Ad ad;

        public AdProcessingResult(String state, Ad ad) {
            this.state = state;
            this.ad = ad;
        }
    }

    public static interface ProcessAdListCallback {
        void onEnableAd(String id);

        void onDownloadAd(String id);
    }
}

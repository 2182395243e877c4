/*
 * Decides whether an issue gets slot ads and attaches ad flights to the gaps between its spreads,
 * either at once or after the ad manager finishes downloading. processAdSlot checks the spread
 * count and slot name, then either calls performPageViews directly or registers a
 * PageViewSlotListener that calls it later. Both early returns and performPageViews end by calling
 * onComplete on the completion listener.
 */
package fi.selbenix.maggio.reader.model.view

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.model.SlotAdInfo

internal object SlotAdProcessor {

    /**
     * [AdManager] implements the required interfaces, so it can be only passed here.
     */
    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        issue: IssueViewModel,
        completionListener: CompletionListener,
    ) {
        // The same AdManager serves as the manager, the listener registry and the ad source.
        processAdSlot(adManager, adManager, adManager, issue, completionListener)
    }

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        adManagerListening: AdManagerListening,
        slotAds: SlotAds,
        issue: IssueViewModel,
        completionListener: CompletionListener,
    ) {

        // With one spread or none, there is no gap that is not after the last spread, so there is
        // nothing to place.
        if (issue.spreadCount() <= 1) {
            Log.debug("Not enough pages for slot ads.")
            completionListener.onComplete()
            return
        }

        // With no slot name the issue takes no slot ads, but completion is still signalled so the
        // caller is not left waiting.
        val slotName = issue.adSlotName ?: run {
            completionListener.onComplete()
            return
        }

        if (AdsPrivateApi.isDownloadingSlotAds(adManager)) {
            // Wait until ads are downloaded
            adManagerListening.addSlotListener(slotListener(adManagerListening, issue, slotName, slotAds, completionListener))
        } else {
            // Ads are already downloaded
            performPageViews(issue, slotName, slotAds, completionListener)
        }
    }

    private fun slotListener(
        listening: AdManagerListening,
        model: IssueViewModel,
        slotName: String,
        ads: SlotAds,
        listener: CompletionListener,
    ) = PageViewSlotListener(listening, model, slotName, ads, listener)

    // This is called after ads are downloaded
    internal fun performPageViews(
        model: IssueViewModel,
        slotName: String,
        ads: SlotAds,
        listener: CompletionListener,
    ) {
        val slotInfos = mutableListOf<SlotAdInfo>()
        // The last spread is excluded because an ad after it would come after the issue's end. For
        // spreads with indexInIssue 0, 1 and 2 and a last spread at 3, flights can land at
        // positions 1, 2 and 3.
        val lastSpread = model.getSpread(model.spreadCount() - 1)
        for (spread in model.spreads) {
            // Spreads marked noAdsAfter are skipped before nextFlightForSlot is called, so they
            // take no flight.
            if (spread.noAdsAfter() || spread == lastSpread) {
                continue
            }

            Log.debug { "Calling nextFlightForSlot for slot '$slotName', spread index: ${spread.indexInIssue}" }
            val flight = ads.nextFlightForSlot(slotName)
            // A null flight leaves this gap without an ad, and later spreads still ask for one.
            if (flight != null) {
                Log.debug { "Got flight: $flight" }
                slotInfos += SlotAdInfo(flight, spread.indexInIssue + 1)
            }
        }
        // All infos are added to the model in one batch after the loop, before completion is
        // signalled.
        model.addSlotInfos(slotInfos)

        listener.onComplete()
    }

    interface CompletionListener {
        fun onComplete()
    }
}

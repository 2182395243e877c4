/*
 * Waits until the ad manager reports that all slot ads are downloaded, then hands the issue, slot
 * name, ads and completion listener it holds to SlotAdProcessor.performPageViews.
 */
package fi.selbenix.maggio.reader.model.view

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds

internal class PageViewSlotListener(
    private val adManagerListening: AdManagerListening,
    private val issue: IssueViewModel,
    private val slotName: String,
    private val slotAds: SlotAds,
    private val completionListener: SlotAdProcessor.CompletionListener,
) : AdManager.SlotListener {
    override fun onAllAdsDownloaded() {
        // Unregisters itself before processing, so later download notifications no longer reach
        // this listener.
        adManagerListening.removeSlotListener(this)
        SlotAdProcessor.performPageViews(issue, slotName, slotAds, completionListener)
    }
}

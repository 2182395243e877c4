/*
 * Supplies ad flights for one fixed slot name by passing each request on to the ad manager.
 */
package fi.selbenix.maggio.reader.editions.ads

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight

public class EditionsDynamicAdProvider(
    private val adManager: AdManager,
    private val slotName: String,
) : EditionsDynamicAdProviderInterface {
    override fun nextFlight(): SlotAdFlight? = adManager.nextFlightForSlot(slotName)
}

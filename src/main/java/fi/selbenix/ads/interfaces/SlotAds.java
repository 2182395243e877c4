/*
 * Returns the next ad flight for a single slot or for a set of slots.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.SlotAdFlight;

import java.util.Collection;

public interface SlotAds
{
    SlotAdFlight nextFlightForSlot( String slotId );
    SlotAdFlight nextFlightForSlots( String... slotIds );
    SlotAdFlight nextFlightForSlots( Collection<String> slotIds );
}

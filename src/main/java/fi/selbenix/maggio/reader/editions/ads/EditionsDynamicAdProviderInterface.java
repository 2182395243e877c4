/*
 * Lets callers pull the next ad flight for a slot, one for each nextFlight call.
 */
package fi.selbenix.maggio.reader.editions.ads;

import fi.selbenix.ads.SlotAdFlight;

public interface EditionsDynamicAdProviderInterface {
    SlotAdFlight nextFlight();
}

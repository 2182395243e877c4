/*
 * Yields successive ad flights and the view to show for each.
 */
package fi.selbenix.swiper;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

public interface SwiperSlotAdProvider {
    SlotAdFlight nextFlight();

    AdView viewForAdFlight(final SlotAdFlight flight);
}

/*
 * Calls two no-argument methods of the ads library through reflection: invalidate on a
 * SlotAdFlight and isDownloadingSlotAds on an AdManager. Each wrapper looks up the Method, lifts
 * Java access checks with setAccessible, invokes it on the given object, and logs any exception
 * instead of throwing it.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Log;

import java.lang.reflect.Method;

class AdsPrivateApi {
    public AdsPrivateApi() {
    }

    /**
     * getDeclaredMethod sees only methods declared by the class itself, not inherited ones, so a
     * missing method throws NoSuchMethodException.
     */
    public static Method getInvalidateSlotAdFlightMethod() throws Exception {
        return SlotAdFlight.class.getDeclaredMethod("invalidate", new Class[0]);
    }

    public static Method getIsDownloadingSlotAdsMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("isDownloadingSlotAds", new Class[0]);
    }

    public static void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        try {
            Method invalidateSlotAdFlightMethod = getInvalidateSlotAdFlightMethod();
            invalidateSlotAdFlightMethod.setAccessible(true);
            invalidateSlotAdFlightMethod.invoke(slotAdFlight, new Object[0]);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static boolean isDownloadingSlotAds(AdManager adManager) {
        try {
            Method isDownloadingSlotAdsMethod = getIsDownloadingSlotAdsMethod();
            isDownloadingSlotAdsMethod.setAccessible(true);
            return ((Boolean) isDownloadingSlotAdsMethod.invoke(adManager, new Object[0])).booleanValue();
        } catch (Exception e) {
            // A failed lookup or call reads as not downloading.
            Log.error(e);
            return false;
        }
    }
}

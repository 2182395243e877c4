/*
 * Gets AdManager's native request queue and appdata networking objects by reflectively invoking
 * their declared getters. Each result is cast to the expected interface. A null manager, a missing
 * method or a result of the wrong type all surface as IllegalStateException, because the cast runs
 * inside the try.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import java.lang.reflect.Method;

/* Calls AdManager methods that are not publicly accessible, via reflection. */
public class AdsPrivateApi {

    public static IUrlDownloadQueue getNativeRequestQueue(AdManager adManager) {
        try {
            Method method = getGetNativeRequestQueueMethod();
            method.setAccessible(true);
            return (IUrlDownloadQueue)method.invoke(adManager);
        } catch(Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A public lookup so callers can get the Method themselves; NoSuchMethodException propagates
     * unwrapped from here.
     */
    public static Method getGetNativeRequestQueueMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getNativeRequestQueue");
    }

    public static AppdataNetworking getAppdataNetworking(AdManager adManager) {
        try {
            Method method = getGetAppdataNetworkingMethod();
            method.setAccessible(true);
            return (AppdataNetworking)method.invoke(adManager);
        } catch(Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Method getGetAppdataNetworkingMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getAppdataNetworking");
    }
}

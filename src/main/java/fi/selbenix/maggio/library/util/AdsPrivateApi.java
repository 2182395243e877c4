/*
 * Each public accessor looks up a declared AdManager method by name, makes it accessible and
 * invokes it on the given instance. The lookup methods are public so callers can reuse them. Any
 * reflection failure, including a missing or renamed method, is rethrown as an unchecked
 * IllegalStateException wrapping the cause.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;

import java.io.File;
import java.lang.reflect.Method;

/* Calls AdManager methods that are not publicly accessible, via reflection. */
public class AdsPrivateApi {

    public static File getMraidFile(AdManager adManager) {
        // A null manager returns null here. getUserToken has no such guard, so a null manager
        // there ends up as an IllegalStateException.
        if(adManager == null) {
            return null;
        }

        try {
            Method method = getGetMraidFileMethod();
            // getDeclaredMethod can return a non-public method, and invoke then fails with
            // IllegalAccessException unless access is enabled first.
            method.setAccessible(true);
            return (File)method.invoke(adManager);
        } catch(Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Method getGetMraidFileMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getMraidFile");
    }

    public static void getUserToken(AdManager adManager, IAnalyticsUserTokenDownloader.TokenListener listener) {
        try {
            Method method = getGetUserTokenMethod();
            method.setAccessible(true);
            method.invoke(adManager, listener);
        } catch(Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Method getGetUserTokenMethod() throws Exception {
        // The parameter types must match the declared signature exactly, or getDeclaredMethod
        // throws NoSuchMethodException.
        Class<?>[] tokenArg = {IAnalyticsUserTokenDownloader.TokenListener.class};
        return AdManager.class.getDeclaredMethod("getUserToken", tokenArg);
    }
}

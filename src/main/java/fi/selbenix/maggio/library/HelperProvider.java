/*
 * Singleton exposing one shared ProviderSingleWrapper of Boolean, created once in the static
 * initializer; every getter call returns that same instance.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.common.promise.ProviderSingleWrapper;

public final class HelperProvider {
    private static final ProviderSingleWrapper<Boolean> mainActivityShown;
    public static final HelperProvider INSTANCE;
    public static final int $stable;

    static {
        INSTANCE = new HelperProvider();
        $stable = 8;
        mainActivityShown = new ProviderSingleWrapper<>();
    }

    private HelperProvider() {
    }

    public final ProviderSingleWrapper<Boolean> getMainActivityShown() {
        return mainActivityShown;
    }
}

/*
 * Holds the storage key name used for analytics data.
 */
package fi.selbenix.maggio.library.entitlements;

public final class EntitlementsProviderKt {
    private static final String KEY_ANALYTICS_DATA = "analytics_data";
}

/*
 * Holds a single private string constant, a key named for the appconfig.
 */
package fi.selbenix.common.appconfig;

public final class AppconfigStoreKt {
    private static final String KEY_APPCONFIG = "richieappconfig";
}

/*
 * Holds a single private string constant, a key named for the appconfig ETag.
 */
package fi.selbenix.common.appconfig;

public final class AppconfigDownloadKt {
    private static final String KEY_APPCONFIG_ETAG = "richieappconfigetag";
}

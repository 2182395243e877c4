/*
 * Creates ad view containers for a slot and pixel size, and holds the context and the IAB and US
 * privacy consent strings.
 */
package fi.selbenix.common;

import android.content.Context;

public interface AdViewProvider {
    String getId();
    Context getContext();

    void setContext(Context context);

    void setIabConsentString(String iabConsent);
    String getIabConsentString();
    void setUsPrivacyConsentString(String usPrivacyConsent);
    String getUsPrivacyConsentString();

    AdViewContainer createAdView(String slot, int width, int height);
}

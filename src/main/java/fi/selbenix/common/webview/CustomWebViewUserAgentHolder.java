package fi.selbenix.common.webview;

import android.content.Context;
import android.webkit.WebSettings;

import fi.selbenix.common.urldownload.HeaderUtils;

public enum CustomWebViewUserAgentHolder
{
    INSTANCE;

    private String customWebViewUserAgent;

    public void configureCustomWebViewUserAgent(Context context, String richieVersion, String applicationName, String applicationVersion)
    {
        customWebViewUserAgent = WebSettings.getDefaultUserAgent(context) + " Richie/" + richieVersion + " " + HeaderUtils.lossyConvertToAscii(applicationName) + "/" + applicationVersion;
    }

    public String customWebViewUserAgent()
    {
        return customWebViewUserAgent;
    }
}

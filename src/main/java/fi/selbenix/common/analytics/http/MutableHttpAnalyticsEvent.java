/*
 * A mutable implementation of HttpAnalyticsEvent. Each getter override returns the field written
 * by its matching setter, with no checks or defaults, so anything never set reads as null.
 * setBodyParameters and setHeaders keep the caller's HashMap reference as given, so later changes
 * to that map show through the getters.
 */
package fi.selbenix.common.analytics.http;

import java.util.HashMap;

public final class MutableHttpAnalyticsEvent extends HttpAnalyticsEvent {
    /**
     * The raw body and the JSON body are independent fields. Both can be set at once, and nothing
     * in this class chooses between them.
     */
    private String body;
    private String bodyJson;
    private HashMap<String, String> bodyParameters;
    private HashMap<String, String> headers;
    private String method;
    /**
     * Returned as stored. This class attaches no meaning to the value and never checks it.
     */
    private String requiredPrivacyPolicyConsentKey;
    private String responseStoreKey;
    private String url;

    @Override
    public String getBody() {
        return this.body;
    }

    @Override
    public String getBodyJson() {
        return this.bodyJson;
    }

    @Override
    public HashMap<String, String> getBodyParameters() {
        return this.bodyParameters;
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return this.headers;
    }

    @Override
    public String getMethod() {
        return this.method;
    }

    @Override
    public String getRequiredPrivacyPolicyConsentKey() {
        return this.requiredPrivacyPolicyConsentKey;
    }

    @Override
    public String getResponseStoreKey() {
        return this.responseStoreKey;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBodyJson(String bodyJson) {
        this.bodyJson = bodyJson;
    }

    public void setBodyParameters(HashMap<String, String> bodyParameters) {
        this.bodyParameters = bodyParameters;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRequiredPrivacyPolicyConsentKey(String requiredPrivacyPolicyConsentKey) {
        this.requiredPrivacyPolicyConsentKey = requiredPrivacyPolicyConsentKey;
    }

    public void setResponseStoreKey(String responseStoreKey) {
        this.responseStoreKey = responseStoreKey;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

package fi.selbenix.common.analytics;

import android.net.Uri;

import fi.selbenix.common.interfaces.AnalyticsContextProvider;

import java.util.Map;

/**
 * Handles replacement of placeholder values in url query parameters with analytics data.
 */
public class UrlAnalyticsDecorator {
    AnalyticsContextProvider mContextProvider;

    public UrlAnalyticsDecorator(AnalyticsContextProvider contextProvider) {
        mContextProvider = contextProvider;
    }

    /**
     * Returns null for null, "" for "", and otherwise either the value unchanged or the context
     * value for its placeholder key.
     */
    private static String replaceValueIfItIsAPlaceholder(String value, Map<String, Object> analyticsContext) {
        if (null == value) {
            return null;
        }
        if (value.isEmpty()) {
            return "";
        }

        // The whole value must match, with at least one character between the underscore pairs.
        // For example, "__userId__" looks up key "userId", while "____" and "a__userId__" are
        // returned unchanged.
        if (value.matches("__.+__")) {
            String actualKey = value.substring(2, value.length() - 2);
            Object object = analyticsContext.get(actualKey);
            if (null != object) {
                return object.toString();
            } else {
                return "";
            }
        } else {
            return value;
        }
    }

    /**
     * Replaces the values in the url's query parameters with values from analytics context that match provided keys.
     * __<KEY>__ gets replaced with the value, if possible. Unfound keys result in an empty string.
     * @param url Url that's decorated with query param values from analytics context
     * @return decorated url, if any placeholder was replaced. Input url otherwise.
     */
    public String decorateUrl(String url) {
        Uri uri = Uri.parse(url);

        // Opaque URIs such as "mailto:" have no hierarchical query, and Uri's query-parameter
        // methods throw on them.
        if (uri != null && !uri.isOpaque()) {
            String query = uri.getQuery();
            if (query != null && !query.isEmpty()) {
                Uri.Builder uriBuilder = new Uri.Builder()
                        .scheme(uri.getScheme())
                        .authority(uri.getAuthority())
                        .path(uri.getPath())
                        .fragment(uri.getFragment());

                if (null == uriBuilder) {
                    return url;
                }

                boolean substitutedValue = false;
                // Fetched once, so every placeholder in this url sees the same context.
                Map<String,Object> analyticsContext = mContextProvider.analyticsContext();

                for (String key : uri.getQueryParameterNames()) {
                    // Repeated keys keep all their values.
                    for (String inputValue : uri.getQueryParameters(key)) {
                        String actualValue = replaceValueIfItIsAPlaceholder(inputValue, analyticsContext);
                        // A placeholder whose context value equals its own text does not count as
                        // a substitution.
                        if (inputValue != null && actualValue != null && !inputValue.equals(actualValue)) {
                            substitutedValue = true;
                        }
                        uriBuilder.appendQueryParameter(key, actualValue);
                    }
                }

                // Without a substitution the input string is returned as-is, keeping its original
                // encoding and parameter order.
                if (substitutedValue) {
                    try {
                        Uri parsed = uriBuilder.build();
                        url = parsed.toString();
                    } catch(Exception ignored) {
                        // Keep the original url if building the decorated one fails.
                    }
                }
            }
        }
        return url;
    }
}

/*
 * Turns an HTTP analytics event's configured body into UTF-8 request bytes, using its output mode
 * to pick how. TEXT and JSON modes render one template through the shared mustache renderer. FORM
 * mode renders each body parameter as its own template and joins the results as URL-encoded
 * key=value pairs.
 */
package fi.selbenix.common.analytics.http;

import android.net.Uri;

import java.nio.charset.Charset;
import java.util.HashMap;

class HttpEventBodyRenderer {
    /**
     * Looks up the raw template for one parameter and renders it against the context; the false
     * flag matches the TEXT path, not the JSON one.
     */
    static private String renderValue(HashMap<String, String> bodyParameters, HashMap<String, Object> context, String key) {
        String value = bodyParameters.get(key);
        value = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(value, context, false);
        return value;
    }


    /**
     * Keys are not encoded and follow the parameter map's iteration order; values are encoded,
     * e.g. {a:"x y", b:"1&2"} gives "a=x%20y&b=1%262".
     */
    private static String renderBody(HttpAnalyticsEvent event, HashMap<String, Object> context) {
        boolean isFirst = true;
        String body = "";

        for (String key : event.getBodyParameters().keySet()) {
            String value = renderValue(event.getBodyParameters(), context, key);
            value = Uri.encode(value);
            String separator = isFirst ? "" : "&";
            isFirst = false;

            body = body + separator + key + "=" + value;
        }

        return body;
    }

    /**
     * Returns null when the output mode matches none of the three branches or rendering yields
     * null, in which case no body is attached.
     */
    public static byte[] renderEventBody(HttpAnalyticsEvent event, HashMap<String, Object> context) {
        String bodyString = null;

        if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.TEXT) {
            bodyString = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(event.getBody(), context, false);

        } else if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.JSON) {
            bodyString = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(event.getBodyJson(), context, true);

        } else if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.FORM) {
            bodyString = HttpEventBodyRenderer.renderBody(event, context);
        }

        if (bodyString != null) {
            return bodyString.getBytes(Charset.forName("UTF-8"));
        }

        return null;
    }
}

/*
 * Runs an HTTP request described by a JSON object and reports the outcome to a callback as a JSON
 * string. handleNativeRequest reads url and an optional options object with method, body and
 * headers. It queues the download, and on completion passes the result through wrapResponse to the
 * callback. A malformed URL is logged and the callback is never called.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class MraidNativeRequest
{
    private final IUrlDownloadQueue mDownloadQueue;

    public MraidNativeRequest(IUrlDownloadQueue downloadQueue)
    {
        mDownloadQueue = downloadQueue;
    }

    /**
     * Produces {"error":"network error"} on failure, ignoring status and body, and otherwise
     * {"response":{"status":200,"body":"..."}}. If building that fails, an error object is
     * returned instead, and null if even that fails. With org.json a null body removes the key, so
     * "body" is then absent.
     */
    private static String wrapResponse(boolean success, int statusCode, String responseData)
    {
        if (!success) {
            try {
                JSONObject jresponse = new JSONObject();
                jresponse.put("error", "network error");

                return jresponse.toString();
            } catch (JSONException exception) {
                Log.error(exception);
                return null;
            }
        }

        try {
            JSONObject jresponse = new JSONObject();
            jresponse.put("status", statusCode);
            jresponse.put("body", responseData);

            JSONObject jwrapper = new JSONObject();
            jwrapper.put("response", jresponse);

            return jwrapper.toString();
        } catch (JSONException exception) {
            Log.error(exception);
            try
            {
                JSONObject jerror = new JSONObject();
                jerror.put("error", "could not create response json");

                return jerror.toString();
            } catch (JSONException innerException) {
                Log.error(innerException);
            }

            return null;
        }
    }

    public void handleNativeRequest(JSONObject data, final Callback completion)
    {
        // optString returns an empty string for a missing url, which new URL rejects, so the
        // request is dropped.
        String urlString = data.optString("url");

        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException exception) {
            Log.error(exception);
            return;
        }

        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);

        JSONObject options = data.optJSONObject("options");
        if (options == null) {
            options = new JSONObject();
        }

        // optString never returns null, so a missing or unrecognized method such as "PUT" matches
        // no case and the download keeps its default method.
        String method = options.optString("method");
        if (method != null) {
            switch (method) {
                case "GET":
                    download.setRequestMethod(URLDownload.RequestMethod.GET);
                    break;
                case "POST":
                    download.setRequestMethod(URLDownload.RequestMethod.POST);
                    break;
                case "DELETE":
                    download.setRequestMethod(URLDownload.RequestMethod.DELETE);
                    break;
            }
        }

        // A missing body yields an empty string, so an empty upload is set; getBytes uses the
        // platform default charset.
        String body = options.optString("body");
        if (body != null) {
            download.setBytesToUpload(body.getBytes());
        }

        JSONObject headers = options.optJSONObject("headers");
        if (headers != null) {
            Iterator<String> keysIterator = headers.keys();
            while (keysIterator.hasNext()) {
                String headerKey = keysIterator.next();
                // optString turns non-string header values into their string form, e.g. 5 becomes
                // "5".
                String headerValue = headers.optString(headerKey);
                download.setRequestHeader(headerKey, headerValue);
            }
        }

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload result, boolean success, Exception error) {
                // Status and body are read even on failure, but wrapResponse ignores them in that
                // case.
                String finalResponse = wrapResponse(success, result.getHttpStatusCode(), result.getResponseAsUTF8String());
                completion.onCompletion(finalResponse);
            }
        });

        mDownloadQueue.queueDownload(download);
    }

    /**
     * Receives the wrapped JSON string, or null when wrapResponse could not build one.
     */
    public interface Callback
    {
        void onCompletion(String responseData);
    }
}

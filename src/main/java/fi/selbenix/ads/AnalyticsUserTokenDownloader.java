/*
 * Fetches a user token by POSTing to a configured URL through a shared download queue and reports
 * the outcome to one registered listener. fetchUserToken builds an in-memory request, queues it,
 * and on completion hands any response text to tokenDownloaded, which parses the JSON "token"
 * field. A flag shared by fetchUserToken and the completion callback makes repeat calls return
 * early until the callback clears it. The listener can be replaced at any time and is null-checked
 * before each notification.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import org.json.JSONObject;

class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader
{
    private final IUrlDownloadQueue mDownloadQueue;
    private final String mTokenUrl;

    /**
     * Set when a fetch begins and cleared only in the request's completion callback; while it is
     * set, fetchUserToken returns immediately.
     */
    private boolean mIsDownloading;
    private TokenListener mTokenListener;

    public AnalyticsUserTokenDownloader(String tokenUrl, IUrlDownloadQueue downloadQueue)
    {
        mDownloadQueue = downloadQueue;
        mTokenUrl = tokenUrl;
    }

    /**
     * Parses the body as a JSON object and forwards its "token" string; malformed JSON or a
     * missing "token" key ends in the catch and is reported as a failed download.
     */
    private void tokenDownloaded(String data)
    {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String token = jsonObject.getString("token");
            Log.debug("Got user token.");

            if (mTokenListener != null) {
                mTokenListener.onReceivedToken(token);
            }
        }
        catch (Exception e) {
            Log.warn(e.toString());
            if (mTokenListener != null) {
                mTokenListener.onFailedTokenDownload();
            }
        }
    }

    @Override
    public void fetchUserToken()
    {
        if (mIsDownloading) {
            return;
        }
        mIsDownloading = true;

        URL url = URLDownload.getUrlFromString(mTokenUrl);
        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }

        final URLDownload tokenRequest = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        tokenRequest.setContentType("application/x-www-form-urlencoded");
        tokenRequest.setRequestMethod(URLDownload.RequestMethod.POST);
        // The callback checks the response text, not the success flag: any non-null body is
        // parsed, and only a missing body is reported straight away as a failure.
        tokenRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                // Cleared before any listener is notified, so a listener may start another fetch
                // from inside its callback.
                mIsDownloading = false;
                if (tokenRequest.getResponseAsUTF8String() != null) {
                    tokenDownloaded(tokenRequest.getResponseAsUTF8String());
                } else if (mTokenListener != null) {
                    mTokenListener.onFailedTokenDownload();
                }
            }
        });
        mDownloadQueue.queueDownload(tokenRequest);
    }

    @Override
    public void setTokenListener(TokenListener listener)
    {
        mTokenListener = listener;
    }
}

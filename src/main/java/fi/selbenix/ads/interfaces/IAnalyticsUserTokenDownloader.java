/*
 * Starts a user token fetch whose listener receives either the token or a failure.
 */
package fi.selbenix.ads.interfaces;

public interface IAnalyticsUserTokenDownloader
{
    void fetchUserToken();
    void setTokenListener( TokenListener aListener );

    interface TokenListener {
        void onReceivedToken(String token );

        void onFailedTokenDownload();
    }
}

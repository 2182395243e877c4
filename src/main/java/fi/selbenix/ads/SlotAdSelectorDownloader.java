/*
 * Fetches the ad selector JSON through a shared download queue, one request at a time. When an
 * etag is known it is sent as If-None-Match, so the server can answer without a body. On a 200 or
 * 206 response with a body, the JSON and the response etag go to the listener, and that etag is
 * kept for the next request. A listener must be set before any download completes.
 */
package fi.selbenix.ads;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader
{
    private String                          mEtag;
    private boolean                         mIsDownloading = false;
    private SlotAdSelectorDownloaderListener mListener;
    private final IUrlDownloadQueue         mDownloadQueue;
    private final URLDownload               mAdSelectorDownload;
    
    public SlotAdSelectorDownloader( IUrlDownloadQueue downloadQueue, URLDownload adSelectorDownload )
    {
        mDownloadQueue = downloadQueue;
        mAdSelectorDownload = adSelectorDownload;
        // Resume is turned off, so every fetch asks for the whole document.
        adSelectorDownload.setCanTryResume( false );
        adSelectorDownload.setListener( this );
        adSelectorDownload.setRequestHeader( "Richie-SDK-Version", "202412004" );
    }

    @Override
    public void download()
    {
        // Repeated calls while a request is queued or running are dropped; onCompletion clears the
        // flag whatever the outcome.
        if ( mIsDownloading )
        {
            return;
        }

        String etag = mEtag;

        if ( etag != null )
        {
            mAdSelectorDownload.setRequestHeader( "If-None-Match", etag );
        }

        mDownloadQueue.queueDownload( mAdSelectorDownload );
        mIsDownloading = true;
    }


    /*   ------ [ URLDownload.Listener ] ------ */


    @Override
    public void onCompletion( URLDownload download, boolean success, Exception error ) {
        if ( mListener == null )
        {
            throw new IllegalStateException( "Listener has not been set" );
        }

        // Cleared before the status checks, so a failed or unmodified response still allows the
        // next download.
        mIsDownloading = false;

        boolean isSuccessStatusCode = download.getHttpStatusCode() == 200;
        boolean isPartialContent = download.getHttpStatusCode() == 206;

        boolean downloadSucceeded = success && ( isSuccessStatusCode || isPartialContent );
        // Any other status, such as 304 when the etag still matches, returns without notifying the
        // listener.
        if ( !downloadSucceeded )
        {
            return;
        }

        String adSelectorJson = download.getResponseAsUTF8String();

        if ( adSelectorJson != null )
        {
            String etag = download.getEtag();
            mListener.onAdSelectorDownloaded( adSelectorJson, etag );
            // Stored after the listener runs, so the next download sends this etag.
            setEtag( etag );
        }
    }


    /*   ------ [ ISlotAdSelectorDownloader ] ------ */


    @Override
    public void setEtag( String etag )
    {
        mEtag = etag;
    }

    @Override
    public void setListener( SlotAdSelectorDownloaderListener listener )
    {
        mListener = listener;
    }
}

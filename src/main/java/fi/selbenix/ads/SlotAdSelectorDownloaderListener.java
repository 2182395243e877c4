/*
 * Callback that receives each downloaded ad selector JSON and its etag.
 */
package fi.selbenix.ads;

interface SlotAdSelectorDownloaderListener
{
    void onAdSelectorDownloaded( String adSelectorJson, String etag );
}

/*
 * Contract for a downloader of slot ad selector data, with an etag setter and a listener to
 * notify.
 */
package fi.selbenix.ads;

interface ISlotAdSelectorDownloader
{
    void download();
    void setEtag(String etag);
    void setListener(SlotAdSelectorDownloaderListener listener);
}

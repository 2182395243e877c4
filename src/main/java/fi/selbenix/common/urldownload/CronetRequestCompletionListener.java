/*
 * Callback with separate notifications for a completed download and a completed cancel.
 */
package fi.selbenix.common.urldownload;

public interface CronetRequestCompletionListener {
    void onDownloadCompleted(URLDownload urlDownload);

    void onCancelCompleted(URLDownload urlDownload);
}

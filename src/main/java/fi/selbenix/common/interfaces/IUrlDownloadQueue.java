package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * Interface for queuing downloads to object that allows adding downloads to internal queue.
 */
public interface IUrlDownloadQueue {
	/**
	 * Stops all downloads in progress and cancels them.
	 */
	void cancelAllDownloads();

	/**
	 * Queues a download to this downloader without prioritizing it.
	 *
	 * @param download download to be added to queue.
	 */
	void queueDownload(URLDownload download);

	/**
	 * Queues a download to this downloader.
	 *
	 * @param download        download to be added to queue.
	 * @param withPrioritized queue this before others.
	 */
	void queueDownload(URLDownload download, boolean withPrioritized);

	/**
	 * Returns a URLDownload factory that helps create URLDownload objects with User-Agent header configured.
	 * The User-Agent provides information about the app that uses Richie SDK.
	 */
	UrlDownloadFactory getUrlDownloadFactory();

	/**
	 * Adds download to start of download queue and cancels all duplicate downloads that are queued to be downloaded in this download queue.
	 *
	 * @param download download to be added to queue.
	 */
	void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download);

	/**
	 * Maximum number of concurrent downloads this object can perform.
	 * Additional downloads will be queued.
	 */
	void setMaxConcurrentDownloads(int maxConcurrentDownloads);
}

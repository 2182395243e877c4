/*
 * Builds retrying single-file downloads backed by a shared URL download queue. Each call returns a
 * new RetryingFileDownload that gets the background queue and a lambda. The lambda creates a
 * DownloadQueueFileDownload for the captured URL, path and priority, using whatever timeout in
 * seconds it is given.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.RunnableQueue;

public class FileDownloadFactory implements IFileDownloadFactory {
    private final IUrlDownloadQueue mDownloadQueue;
    private final RunnableQueue mBackgroundQueue;

    public FileDownloadFactory(IUrlDownloadQueue downloadQueue, RunnableQueue backgroundQueue) {
        mDownloadQueue = downloadQueue;
        mBackgroundQueue = backgroundQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String destinationPath, boolean prioritized) {
        RetryingFileDownload.TimeoutFileDownloadFactory downloadFactory = (timeoutInSeconds -> new DownloadQueueFileDownload(url, timeoutInSeconds, destinationPath, mDownloadQueue, prioritized));
        return new RetryingFileDownload(downloadFactory, mBackgroundQueue);
    }

}

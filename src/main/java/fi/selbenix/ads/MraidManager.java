package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

/**
 * Keeps the MRAID file up to date.
 *
 * The date of the local file is sent as If-Modified-Since when downloading.
 */
class MraidManager
{
    private final SimpleDateFormat mHttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    private final URLDownload mMraidDownload;
    private final Executor mExecutor;
    private final MraidFiles mMraidFiles;
    private final IUrlDownloadQueue mDownloadQueue;

    /**
     * Creates MRAID manager.
     * @param sdkAssetsBaseUrl MRAID url base part (without filename)
     * @param filename MRAID file name used in the download URL
     */
    public MraidManager(String sdkAssetsBaseUrl, String filename, File mraidDirectory, Executor executor, IUrlDownloadQueue downloadQueue, MraidFiles mraidFiles)
    {
        mExecutor = executor;
        mDownloadQueue = downloadQueue;
        mMraidDownload = configureMraidDownload(sdkAssetsBaseUrl + "android/mraid/" + filename + ".mraid.js");
        mMraidFiles = mraidFiles;

        mHttpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        checkLocalMraidAndStartDownload();
    }

    /**
     * Removes old MRAID files, reads the local MRAID date and starts
     * the download.
     */
    private void checkLocalMraidAndStartDownload()
    {
        LegacyAsyncTask.asyncTask(() -> {
            mMraidFiles.removeOldMraidFiles();

            File file = mMraidFiles.getMraidFile();
            if (!file.exists()) {
                Log.warn("MRAID file not found from " + file.getPath());
                return null;
            }

            return new Date(file.lastModified());
        }, mDate -> {
            Log.debug("Starting MRAID download...");
            if (mMraidDownload == null) {
                return null;
            }
            if (mDate != null) {
                String etag = mHttpDateFormat.format(mDate);
                mMraidDownload.setRequestHeader("If-Modified-Since", etag);
            }

            mDownloadQueue.queueDownload(mMraidDownload);

            return null;
        }, mExecutor);
    }

    /**
     * MRAID download configuration
     * @param fullUrl url to download MRAID
     * @return configured URL download
     */
    private URLDownload configureMraidDownload(final String fullUrl)
    {
        URL url = URLDownload.getUrlFromString(fullUrl);
        if (url == null) {
            Log.error("Invalid URL.");
            return null;
        }
        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);

        download.setCanTryResume(false);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                if (success && (download.getHttpStatusCode() == HttpURLConnection.HTTP_OK || download.getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL)) {
                    mraidDownloaded(download.getResponseAsUTF8String());
                }
            }
        });
        return download;
    }

    /**
     * After MRAID is downloaded, store it
     * @param mraid MRAID contents
     */
    private void mraidDownloaded(final String mraid)
    {
        Log.debug("");

        // Sanity check
        if (mraid == null || mraid.length() == 0) {
            Log.error("Invalid MRAID value.");
            return;
        }

        LegacyAsyncTask.voidAsyncTask(() -> {
            mMraidFiles.saveMraid(mraid);

            return null;
        }, mExecutor);
    }

    public void refresh()
    {
        checkLocalMraidAndStartDownload();
    }
}

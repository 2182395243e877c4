/*
 * Builds HTTP downloads that carry SDK identification headers and runs them through one download
 * queue created per instance. The two factory methods only create and configure a URLDownload.
 * Nothing is queued until the caller passes it to one of the queue methods, which hand it
 * unchanged to the owned queue. The object also serves as its own download factory.
 */
package fi.selbenix.common.networking;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import fi.selbenix.common.UserAgent;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import java.io.File;
import java.net.URL;

public class AppdataNetworkingImpl implements AppdataNetworking {
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_SDK_VERSION = "Richie-SDK-Version";
    private static final String HEADER_SDK_PLATFORM = "Richie-SDK-Platform";
    private static final String HEADER_SDK_PLATFORM_VERSION = "Richie-SDK-Platform-Version";
    private static final String HEADER_SDK_DEBUG = "Richie-SDK-Debug";

    private final IUrlDownloadQueue mDownloadQueue;
    private Application mApplication;

    public AppdataNetworkingImpl(final Context context) {
        // The queue is named and bound to the given context; the application context is kept for
        // building the User-Agent string.
        mDownloadQueue = new URLDownloadQueue("fi.selbenix.appdata.queue", context);
        mApplication = (Application) context.getApplicationContext();
    }

    /**
     * Applied to each download that the factory methods create, adding four headers: user agent,
     * SDK version, platform name and the Android release.
     */
    private void configureURLDownload(final URLDownload download) {
        download.setRequestHeader(HEADER_USER_AGENT, getUserAgent());
        download.setRequestHeader(HEADER_SDK_VERSION, getSdkVersion());
        download.setRequestHeader(HEADER_SDK_PLATFORM, getSdkPlatform());
        download.setRequestHeader(HEADER_SDK_PLATFORM_VERSION, getSdkPlatformVersion());
    }

    private static String getSdkPlatform() {
        return "android";
    }

    private static String getSdkPlatformVersion() {
        // The Android OS release string reported by the device, not the numeric API level.
        return Build.VERSION.RELEASE;
    }

    private static String getSdkVersion() {
        return Integer.toString(202412004);
    }

    private String getUserAgent() {
        return UserAgent.INSTANCE.getUserAgent(mApplication);
    }

    @Override
    public void cancelAllDownloads() {
        mDownloadQueue.cancelAllDownloads();
    }

    @Override
    public URLDownload downloadToFile(URL url, File file) {
        final URLDownload download = new URLDownload(url, file);
        // Headers are set before the download is returned, so they are already in place when the
        // caller queues it.
        configureURLDownload(download);
        return download;
    }

    @Override
    public URLDownload downloadToMemory(URL url) {
        final URLDownload download = new URLDownload(url);
        configureURLDownload(download);
        return download;
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        // Returns itself, since this class implements both the factory and the queue.
        return this;
    }

    @Override
    public void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download) {
        // Passed straight to the owned queue, which carries out the prioritizing and the
        // cancellation of earlier instances.
        mDownloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(download);
    }

    @Override
    public void queueDownload(final URLDownload download) {
        mDownloadQueue.queueDownload(download);
    }

    @Override
    public void queueDownload(final URLDownload download, boolean withPrioritized) {
        mDownloadQueue.queueDownload(download, withPrioritized);
    }

    @Override
    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        mDownloadQueue.setMaxConcurrentDownloads(maxConcurrentDownloads);
    }
}

/*
 * Coordinates downloading, resuming and preparing magazine issues for reading, keeping one
 * DownloadTask per issue UUID while the issue is in progress. download() rejects a second request
 * for a busy issue; startDownload registers the task, and submitDownload either reuses a cached
 * LibraryIssue, loads one from its on-disk directory or creates a new one, and every path ends in
 * onLibraryIssue. onLibraryIssue installs a load delegate and picks the next step from the issue's
 * state: prepare, start or continue the download, or resume processing. Before a download starts
 * or continues, download information (URLs and keys) is fetched asynchronously, and the delegate
 * later uses it to build the decrypting DataProcessor. Progress and outcomes go out as local
 * broadcasts keyed by EXTRA_UUID, as EventListener calls, and as weakly held DownloadCallbacks.
 */
package fi.selbenix.editions.internal.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.entitlements.DownloadInfo;
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider;
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.DownloadErrorException;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import kotlin.Unit;

public class IssueDownloader {
  /**
   * Every broadcast action and extra key below is built by appending a suffix to one of these
   * prefixes, so changing a prefix renames all of them for receivers.
   */
  public static final String DEFAULT_ACTION_PREFIX = "IssueDownloader-Action-";
  public static final String DEFAULT_EXTRA_PREFIX = "IssueDownloader-Extra-";

  public static final String ACTION_DOWNLOAD_STARTING = DEFAULT_ACTION_PREFIX + "DOWNLOAD_STARTING";
  public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE = DEFAULT_ACTION_PREFIX + "DOWNLOAD_PROGRESS_CHANGE";
  public static final String ACTION_DOWNLOAD_COMPLETED = DEFAULT_ACTION_PREFIX + "DOWNLOAD_COMPLETED";
  public static final String ACTION_STOPPED = DEFAULT_ACTION_PREFIX + "STOPPED";
  /**
   * The action string ends in ISSUE_OPEN_FAILED, not in the constant's name; receivers match on
   * the string value.
   */
  public static final String ACTION_ERROR = DEFAULT_ACTION_PREFIX + "ISSUE_OPEN_FAILED";
  public static final String ACTION_ISSUE_READY = DEFAULT_ACTION_PREFIX + "ISSUE_READY";

  /**
   * Every broadcast sent by this class carries the issue id as issueId.toString() under this key.
   */
  public static final String EXTRA_UUID = DEFAULT_EXTRA_PREFIX + "UUID";
  /**
   * An int percentage from 0 to 100, or NO_PROGRESS when the total size is unknown or the download
   * is only starting.
   */
  public static final String EXTRA_PROGRESS = DEFAULT_EXTRA_PREFIX + "PROGRESS";
  /**
   * postDownloadProgressBroadcast takes float parameters, so both byte extras are stored as floats
   * and must be read with getFloatExtra.
   */
  public static final String EXTRA_PROGRESS_DOWNLOADED_BYTES = DEFAULT_EXTRA_PREFIX + "PROGRESS_DOWNLOADED_BYTES";
  public static final String EXTRA_PROGRESS_EXPECTED_BYTES = DEFAULT_EXTRA_PREFIX + "PROGRESS_EXPECTED_BYTES";
  public static final String EXTRA_MESSAGE = DEFAULT_EXTRA_PREFIX + "MESSAGE";

  private static final int NO_PROGRESS = -1;

  /**
   * Presence of an entry means the issue is being downloaded or processed; download() refuses a
   * second request while it exists, and the entry is removed on cancel, on opening error or once
   * the issue is ready.
   */
  private final ConcurrentHashMap<UUID, DownloadTask> mTasks = new ConcurrentHashMap<>();
  /**
   * Wall-clock milliseconds of the last progress broadcast per issue. It is cleared on cancel and
   * on issue ready, so the next download posts its first progress at once.
   */
  private final Map<UUID, Long> mLastNotificationPostDates = new HashMap<>();
  /**
   * Cache of LibraryIssue instances that submitDownload reuses. onLibraryIssue adds an entry only
   * if none exists, deleteLibraryIssue removes it, and deleteAllIssues clears the whole map.
   */
  private final Map<UUID, LibraryIssue> mIssues = new HashMap<>();
  /**
   * Issues whose download-info request is still outstanding. Removing an id makes the pending
   * subscription callback in download(DownloadTask, boolean) return without acting, which is how
   * cancelling stops a download that has not begun.
   */
  private final Set<UUID> mIssuesWaitingForDownloadInformation = new HashSet<>();

  /**
   * Package-private and non-final; used only by cleanIssueDownloadDir to delete the ads container
   * on the UI thread.
   */
  Executor mMainThreadExecutor = ExecutorPool.INSTANCE.getUiExecutor();

  /**
   * Per-issue state shared between the download steps and the load delegate callbacks created in
   * onLibraryIssue.
   */
  public static class DownloadTask {
    public DownloadTask(UUID issueId, ContentValues issueValues, DownloadCallbacks callbacks) {
      this.issueId = issueId;
      this.issueValues = issueValues;
      this.listener = new WeakReference<>(callbacks);
    }

    /**
     * Set when the task is constructed. writeEventDownloadCompleted subtracts it from the current
     * time, so a task created at 1000 ms and completed at 4500 ms reports a duration of 3500.
     */
    long startMillis = System.currentTimeMillis();
    UUID issueId;
    ContentValues issueValues;
    /**
     * Null until onLibraryIssue attaches an instance; cancelDownload(DownloadTask) skips
     * cancelling while it is null.
     */
    @Nullable LibraryIssue mLibraryIssue;
    /**
     * Null until the info provider responds; until then the delegate hands out
     * NoOpDataProcessor.INSTANCE.
     */
    @Nullable DownloadInfo downloadInfo;
    /**
     * Held weakly, so every notification first checks whether the callbacks object is still
     * reachable and only logs a warning when it is not.
     */
    final WeakReference<DownloadCallbacks> listener;
  }

  public interface DownloadCallbacks {
    void onIssueReady(UUID issueId, Intent startIntent);
    void onDownloadProcessFinished(UUID issueId, Boolean isSuccess, @Nullable Throwable throwable);
  }

  public interface ConfigProvider {
    boolean isDebug();
    String dataEncryptionIv();
    String dataEncryptionKey();
  }

  public interface EventListener {
    void onDownloadBegan(ContentValues values);
    void onDownloadResumed(ContentValues values);
    void onDownloadCompleted(ContentValues values, long duration);
    void onDownloadCancelled(ContentValues values);
    void onDownloadFailed(ContentValues values);
    void onDownloadedIssueIsReadyToRead(ContentValues values);
    void onProcessingCompleted(ContentValues values);
    void onProcessingResumed(ContentValues values);
    void onProcessingStopped(ContentValues values);
  }

  public interface ErrorHandler {
    void onIssuePreparationFailed(String reason, @Nullable Throwable throwable);
  }

  public interface MaggioConfigurator {
    void ensureMaggio();
  }

  private final Context mContext;
  private final StorageOption mStorageLocation;
  private final ConfigProvider mConfigProvider;
  private final EventListener mEventListener;
  private final ErrorHandler mErrorHandler;
  private final MaggioConfigurator mMaggioConfigurator;
  private final OnDiskEditionsProvider mOnDiskEditionsProvider;
  private final EditionsDownloadInfoProvider mDownloadInfoProvider;
  private final LocalBroadcastManager mBroadcastManager;
  private final AnalyticsListener mAnalyticsListener;

  public IssueDownloader(Context context, StorageOption storageLocation, ConfigProvider configProvider, EventListener eventListener, ErrorHandler errorHandler, MaggioConfigurator maggioConfigurator, OnDiskEditionsProvider onDiskEditionsProvider, EditionsDownloadInfoProvider downloadInfoProvider, AnalyticsListener analyticsListener) {
    mContext = context;
    mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    mStorageLocation = storageLocation;
    mConfigProvider = configProvider;
    mEventListener = eventListener;
    mErrorHandler = errorHandler;
    mMaggioConfigurator = maggioConfigurator;
    mOnDiskEditionsProvider = onDiskEditionsProvider;
    mDownloadInfoProvider = downloadInfoProvider;
    mAnalyticsListener = analyticsListener;
  }

  /**
   * Removes the id from the waiting set first, so a late download-info response is ignored. It
   * then cancels the LibraryIssue, broadcasts ACTION_STOPPED only for a user cancellation, and
   * drops the task.
   */
  private void cancelDownloadTask(UUID issueId, DownloadTask task, boolean userCancelled) {
    mIssuesWaitingForDownloadInformation.remove(issueId);
    cancelDownload(task);
    if (userCancelled) {
      notifyDownloadStopped(issueId);
    }
    mTasks.remove(issueId);
  }

  /**
   * Passing a null error makes this a user cancellation: it broadcasts ACTION_STOPPED and reports
   * the process finished with success true.
   */
  public void cancelDownload(UUID issueId, boolean shouldRemoveLocalData) {
    Assertions.assertMainThread();
    cancelDownload(issueId, shouldRemoveLocalData, null);
  }

  /**
   * The error decides the outcome. With a null error it broadcasts ACTION_STOPPED and reports
   * success true; with an error it skips STOPPED, broadcasts ACTION_ERROR and reports failure with
   * that error. When no task exists, the error broadcast still goes out, but the finished callback
   * returns early because the task is null.
   */
  private void cancelDownload(UUID issueId, boolean shouldRemoveLocalData, @Nullable Throwable error) {
    Assertions.assertMainThread();
    mLastNotificationPostDates.remove(issueId);
    DownloadTask task = mTasks.get(issueId);
    if (task != null) {
      cancelDownloadTask(issueId, task, error == null);
      if (shouldRemoveLocalData) {
        deleteLibraryIssue(issueId);
      }
      // The same flag picks the EventListener event: a full cancellation when local data is
      // removed, a stopped processing step when it is kept.
      if (shouldRemoveLocalData) {
        mEventListener.onDownloadCancelled(task.issueValues);
      } else {
        mEventListener.onProcessingStopped(task.issueValues);
      }
    } else {
      Log.warn("could not find task to be cancelled, uri: " + issueId);
    }

    // Here task may be null; onDownloadProcessFinished handles that by returning without
    // notifying.
    if (error != null) {
      notifyDownloadError(issueId);
      onDownloadProcessFinished(task, false, error);
    } else {
      onDownloadProcessFinished(task, true, null);
    }
  }

  /**
   * Makes sure Maggio is configured before any LibraryIssue work. A request for an issue that
   * already has a task gets an immediate failure callback, and the running task is left untouched.
   */
  @UiThread
  public void download(UUID issueId, ContentValues issueValues, DownloadCallbacks callbacks) {
    Assertions.assertMainThread();
    mMaggioConfigurator.ensureMaggio();
    Log.debug("uri: " + issueId + ", listener: " + callbacks);
    DownloadTask task = mTasks.get(issueId);
    if (task == null) {
      startDownload(issueId, issueValues, callbacks);
    } else {
      Log.warn("Issue is already downloading: " + issueId);
      callbacks.onDownloadProcessFinished(issueId, false, new Exception("Issue already being downloaded/processed"));
    }
  }

  /**
   * The error text is added to the broadcast message only in debug builds; otherwise the message
   * is an empty string.
   */
  private void notifyError(DownloadTask task, @Nullable Exception error) {
    String message = "";
    if (mConfigProvider.isDebug() && error != null) {
      message = " (" + error.toString() + ")";
    }
    notifyError(task, message);
  }

  private void notifyError(DownloadTask task, String message) {
    Log.debug("");
    Intent broadcast = new Intent(ACTION_ERROR)
            .putExtra(EXTRA_MESSAGE, message)
            .putExtra(EXTRA_UUID, task.issueId.toString());
    mBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Sent before startDownload checks the values, so receivers see DOWNLOAD_STARTING even when the
   * issue then turns out to be missing.
   */
  private void notifyDownloadStarting(UUID issueId) {
    Log.debug("");
    Intent broadcast = new Intent(ACTION_DOWNLOAD_STARTING)
            .putExtra(EXTRA_UUID, issueId.toString())
            .putExtra(EXTRA_PROGRESS, NO_PROGRESS);
    mBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Returns without an event or broadcast when the task was already removed, for example by a
   * cancel.
   */
  private void notifyDownloadCompleted(UUID issueId) {
    Log.debug("download completed for: " + issueId);
    DownloadTask task = mTasks.get(issueId);
    if (task == null) {
      return;
    }
    writeEventDownloadCompleted(task);
    Intent broadcast = new Intent(ACTION_DOWNLOAD_COMPLETED)
            .putExtra(EXTRA_UUID, task.issueId.toString());
    mBroadcastManager.sendBroadcast(broadcast);
  }

  private void notifyDownloadStopped(UUID issueId) {
    Log.debug("");
    Intent broadcast = new Intent(ACTION_STOPPED)
            .putExtra(EXTRA_UUID, issueId.toString());
    mBroadcastManager.sendBroadcast(broadcast);
  }

  private void notifyDownloadError(UUID issueId) {
    Log.debug("");
    Intent broadcast = new Intent(ACTION_ERROR)
            .putExtra(EXTRA_UUID, issueId.toString());
    mBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The task stays in mTasks until the on-disk state update calls back. Only then are
   * ACTION_ISSUE_READY and the reading intent delivered and the task removed.
   */
  private void notifyIssueReady(UUID issueId, LibraryIssue libraryIssue) {
    Log.debug("notifyIssueReady for " + issueId);
    mLastNotificationPostDates.remove(issueId);
    DownloadTask task = mTasks.get(issueId);
    if (task != null) {
      writeEventIssueReady(task.issueValues);
      mOnDiskEditionsProvider.updateOnDiskStateForIssue(issueId, true, true, new Date(), () -> {
        Log.debug("sending issue ready broadcast");
        Intent broadcast = new Intent(ACTION_ISSUE_READY)
                .putExtra(EXTRA_UUID, task.issueId.toString());
        mBroadcastManager.sendBroadcast(broadcast);
        DownloadCallbacks listener = task.listener.get();
        if (listener != null) {
          Log.debug("notifying onIssueReady ");
          listener.onIssueReady(issueId, libraryIssue.intentForReadingActivity(mContext, mAnalyticsListener));
          Log.debug("notifying onDownloadProcessFinished");
          listener.onDownloadProcessFinished(issueId, false, null);
        } else {
          Log.warn("not notifying about issue ready, listener already released");
        }
        // After this removal, download() accepts a new request for the same issue.
        mTasks.remove(issueId);
        return Unit.INSTANCE;
      });
    } else {
      Log.warn("there was no task for uri: " + issueId);
    }
  }

  /**
   * Static helper; a null task means nothing was registered, so there is no one to notify.
   */
  private static void onDownloadProcessFinished(@Nullable DownloadTask task, Boolean isSuccess, @Nullable Throwable throwable) {
    if (task == null) {
      return;
    }

    DownloadCallbacks listener = task.listener.get();
    if (listener != null) {
      Log.debug("notifying onDownloadProcessFinished");
      listener.onDownloadProcessFinished(task.issueId, isSuccess, throwable);
    } else {
      Log.warn("not notifying about issue ready, listener already released");
    }
  }

  /**
   * Values with no entries mean the issue is unknown. In that case the listener is failed directly
   * and no task is registered.
   */
  @UiThread
  private void startDownload(UUID uri, ContentValues values, DownloadCallbacks listener) {
    notifyDownloadStarting(uri);
    if (values.size() > 0) {
      DownloadTask task = new DownloadTask(uri, values, listener);
      mTasks.put(uri, task);
      submitDownload(task);
    } else {
      Log.error("no such issue to download, uri: " + uri);
      listener.onDownloadProcessFinished(uri, false, new Exception("Issue not found"));
    }
  }

  /**
   * Fetches the download info and then starts the download from the beginning; this overload is
   * separate from the one that registers a new task.
   */
  private void startDownload(DownloadTask task) {
    download(task, false);
  }

  /**
   * Fetches the download info and then resumes the LibraryIssue's saved progress instead of
   * starting over.
   */
  private void continueDownload(DownloadTask task) {
    download(task, true);
  }

  /**
   * task.mLibraryIssue has already been set by onLibraryIssue before either caller reaches here.
   * The issue stays in the waiting set until the info provider answers.
   */
  private void download(DownloadTask task, boolean shouldContinueDownloading) {
    ContentValues values = task.issueValues;
    LibraryIssue libraryIssue = task.mLibraryIssue;
    String guid = values.getAsString("guid");
    // A missing is_available_free key counts as not free; the null check runs before getAsBoolean
    // is unboxed.
    boolean isAvailableForFree = values.get("is_available_free") != null && values.getAsBoolean("is_available_free");

    mIssuesWaitingForDownloadInformation.add(task.issueId);
    // The callback receives either the download info or a throwable.
    mDownloadInfoProvider.downloadInfo(guid, isAvailableForFree).subscribe((downloadInfo, throwable) -> {
      // An id removed by a cancel or delete while the request was pending means the response is
      // discarded.
      if (!mIssuesWaitingForDownloadInformation.contains(task.issueId)) {
        return;
      }
      mIssuesWaitingForDownloadInformation.remove(task.issueId);
      if (downloadInfo != null) {
        // Stored even when continuing, because the data processor created later reads its keys
        // from the task.
        task.downloadInfo = downloadInfo;
        if (shouldContinueDownloading) {
          libraryIssue.continueDownload();
        } else {
          libraryIssue.startDownload(downloadInfo.getArchiveUrl(), downloadInfo.getMetadataUrl(), downloadInfo.getArchiveVersion(), downloadInfo.getMetadataVersion(), downloadInfo.getVariantName(), true);
        }
      } else {
        Log.warn(throwable);
        // Without download info the local data is removed, ACTION_ERROR is broadcast and the
        // listener receives the throwable.
        cancelDownload(task.issueId, true, throwable);
      }
    });
  }

  /**
   * Exceptions from LibraryIssue.cancel are logged and swallowed, so the rest of the cancellation
   * still runs.
   */
  private static void cancelDownload(DownloadTask task) {
    LibraryIssue libraryIssue = task.mLibraryIssue;
    if (libraryIssue != null) {
      try {
        libraryIssue.cancel();
      } catch (Exception e) {
        Log.error("unexpected error while cancelling LibraryIssue", e);
      }
    }
  }

  /**
   * Returns early when the task has gone, for example after a cancel while the issue was loading
   * from disk.
   */
  private void onLibraryIssue(UUID issueId, LibraryIssue libraryIssue, ContentValues issueValues) {
    Log.debug("onLibraryIssue: " + libraryIssue + ", values: " + issueValues);

    DownloadTask task = mTasks.get(issueId);
    if (task == null) {
      Log.warn("libraryIssue received but task already removed, issueUri: " + issueId);
      return;
    } else {
      // The first instance cached for an id is kept; a later instance is attached to the task but
      // does not replace the cache entry.
      if (!mIssues.containsKey(issueId)) {
        mIssues.put(issueId, libraryIssue);
      }

      task.mLibraryIssue = libraryIssue;
    }

    String issueGuid = issueId.toString();
    File issueDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, issueGuid);

    libraryIssue.setLoadDelegate(new LoadDelegateSupport() {

      @Override
      public DataProcessor dataProcessorForLibraryIssue(LibraryIssue li, boolean isNewDownload) {
        DownloadInfo downloadInfo = task.downloadInfo;
        if (downloadInfo == null) {
          return NoOpDataProcessor.INSTANCE;
        }

        String issueKey = downloadInfo.getDecryptKey();
        String dataIv = downloadInfo.getIv();

        // The literal text "null" is treated the same as a missing IV.
        if (TextUtils.isEmpty(dataIv) || dataIv.equals("null")) {
          String dataEncryptionIv = getDataEncryptionIv(task.downloadInfo);
          // The data IV comes from the download info, or from the config when the info has none.
          if (TextUtils.isEmpty(dataEncryptionIv) || dataEncryptionIv.equals("null")) {
            throw new IllegalStateException("no dataEncryptionIV in who-am-i data");
          }
          return CryptorDataProcessor.newAESNoPaddingDecryptor(dataEncryptionIv, issueKey);
        }

        // An empty issue key with a present IV skips this branch and reaches the throw below.
        if (!TextUtils.isEmpty(issueKey) && !TextUtils.isEmpty(dataIv)) {
          String dataEncryptionKey = getDataEncryptionKey();
          String dataEncryptionIv = getDataEncryptionIv(task.downloadInfo);
          if (TextUtils.isEmpty(dataEncryptionIv) || TextUtils.isEmpty(dataEncryptionKey)) {
            throw new IllegalStateException("no encryption keys in who-am-i data");
          }
          // The issue key is itself encrypted with the data encryption key
          byte[] encryptedIssueKey = StringUtils.hexStringToByteArray(issueKey);
          // The decrypted bytes are turned back into a hex string, the same form in which the
          // first branch passes issueKey to the decryptor.
          byte[] key = StringUtils.decryptBytes(encryptedIssueKey, dataEncryptionKey, dataIv);
          return CryptorDataProcessor.newAESNoPaddingDecryptor(dataEncryptionIv, StringUtils.byteArrayToHexString(key));
        }

        throw new IllegalStateException("no encryption keys in issue data");
      }

      @Override
      public void libraryIssueStartedDownload(LibraryIssue li) {
        Log.debug("libraryIssueStartedDownload");
        mEventListener.onDownloadBegan(task.issueValues);
      }

      @Override
      public void libraryIssueResumedDownload(LibraryIssue li) {
        mEventListener.onDownloadResumed(task.issueValues);
      }

      @Override
      public void libraryIssueDownloadCompleted(LibraryIssue li) {
        notifyDownloadCompleted(issueId);
      }

      @Override
      public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long downloadedBytes, long expectedBytes) {
        notifyDownloadProgressed(issueId, downloadedBytes, expectedBytes);
      }

      @Override
      public void libraryIssueFinishedProcessing(LibraryIssue libraryIssue) {
        mEventListener.onProcessingCompleted(task.issueValues);
      }

      @Override
      public void libraryIssueLoadFailed(LibraryIssue libraryIssue, @Nullable Exception exception) {
        // A FileNotFoundException cause means the local files are gone. The issue is deleted and
        // recreated from scratch, and the method returns before notifyError, so no error broadcast
        // is sent.
        boolean shouldRestartDownloadFromZero = exception != null && exception.getCause() instanceof FileNotFoundException;

        if (shouldRestartDownloadFromZero) {
          deleteIssueDirAndDownload(issueDownloadDir, issueId, issueGuid, issueValues);
          return;
        } else if (libraryIssue.getLoadState() != null && !libraryIssue.getLoadState().isDoneDownloading()) {
          Log.error("libraryIssueLoadFailed, not downloaded, deleting data, libraryIssue: " + libraryIssue + ", " + exception);
          boolean shouldRemoveLocalData = !(exception instanceof DownloadErrorException);
          IssueDownloader.this.cancelDownload(issueId, shouldRemoveLocalData, exception);
        } else {
          Log.warn("libraryIssueLoadFailed, already downloaded, ignoring error, libraryIssue: " + libraryIssue, exception);
          // Already downloaded: the data is kept, and a substitute exception makes sure
          // cancelDownload takes its error path.
          Exception error = exception == null ? new Exception("Issue already downloaded") : exception;
          IssueDownloader.this.cancelDownload(issueId, false, error);
        }
        // This ACTION_ERROR broadcast carries EXTRA_MESSAGE, unlike the one sent by
        // cancelDownload.
        notifyError(task, exception);
      }

      @Override
      public void libraryIssueReadyForPresentationPreparation(LibraryIssue li) {
        // Preparation starts only after the on-disk state has been updated.
        mOnDiskEditionsProvider.updateOnDiskStateForIssue(issueId, true, true, new Date(), () -> {
          startPreparingForPresentation(task, issueId, li);
          return Unit.INSTANCE;
        });
      }
    });

    // State checks run in order: already prepared, ready to prepare, then idle with a startable
    // download, a continuable download or continuable processing. An issue that is still loading,
    // or matches none of these, is treated as an opening error.
    if (libraryIssue.isPreparedForPresentation()) {
      Log.debug("onLibraryIssue: isPreparedForPresentation == true");
      notifyIssueReady(issueId, libraryIssue);
    } else if (libraryIssue.isReadyToBePreparedForPresentation()) {
      Log.debug("onLibraryIssue: isReadyToBePreparedForPresentation");
      startPreparingForPresentation(task, issueId, libraryIssue);
    } else if (!libraryIssue.isLoading()) {
      if (libraryIssue.isDownloadStartable()) {
        startDownload(task);
      } else if (libraryIssue.isDownloadContinuable()) {
        continueDownload(task);
      } else if (libraryIssue.isProcessingContinuable()) {
        libraryIssue.continueProcessing();
        mEventListener.onProcessingResumed(task.issueValues);
      } else {
        Log.error("no options to process libraryIssue: " + libraryIssue);
        handleIssueOpeningError(task);
      }
    } else {
      Log.error("onLibraryIssue: other state, libraryIssue: " + libraryIssue);
      handleIssueOpeningError(task);
    }
  }

  /**
   * Prefers the data IV from the download info and falls back to the configured one.
   */
  private String getDataEncryptionIv(DownloadInfo downloadInfo) {
    String dataIv = downloadInfo.getDataIv();
    if (TextUtils.isEmpty(dataIv)) {
      dataIv = mConfigProvider.dataEncryptionIv();
    }
    return dataIv;
  }

  private String getDataEncryptionKey() {
    return mConfigProvider.dataEncryptionKey();
  }

  /**
   * Deletes the old issue and creates a new LibraryIssue for the same task, which goes back
   * through onLibraryIssue.
   */
  private void deleteIssueDirAndDownload(File issueDownloadDir, UUID issueId, String issueGuid, ContentValues issueValues) {
    deleteLibraryIssue(issueId);
    downloadNewIssue(issueDownloadDir, issueId, issueGuid, issueValues);
  }

  /**
   * Marks the issue as not on disk with no date. Its callback clears the waiting flag, deletes the
   * cached LibraryIssue through Maggio and drops it from the cache.
   */
  private void deleteLibraryIssue(UUID issueId) {
    mOnDiskEditionsProvider.updateOnDiskStateForIssue(issueId, false, false, null, () -> {
      mIssuesWaitingForDownloadInformation.remove(issueId);
      LibraryIssue libraryIssue = mIssues.get(issueId);
      if (libraryIssue != null) {
        Maggio.getInstance().deleteLibraryIssue(libraryIssue);
        mIssues.remove(issueId);
      }
      return Unit.INSTANCE;
    });
  }

  private void downloadNewIssue(File issueDownloadDir, UUID issueId, String issueGuid, ContentValues issueValues) {
    // mkdirs also returns false when the directory already exists, so a failure is only logged and
    // the issue is created anyway.
    if (!issueDownloadDir.mkdirs()) {
      Log.warn("Could not create directory: " + issueDownloadDir);
    }
    Maggio maggio = Maggio.getInstance();
    LibraryIssue libraryIssue = maggio.createLibraryIssue(issueGuid, issueDownloadDir);
    onLibraryIssue(issueId, libraryIssue, issueValues);
  }

  /**
   * On failure this reports to the error handler, broadcasts the error and cancels with local data
   * removed. On success notifyIssueReady finishes the task.
   */
  private void startPreparingForPresentation(DownloadTask task, UUID uri, LibraryIssue libraryIssue) {
    Log.verbose("startPreparingForPresentation, uri: " + uri);
    libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
      @Override
      public void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception e) {
        mErrorHandler.onIssuePreparationFailed("libraryIssue: " + libraryIssue, e);
        notifyError(task, e);
        cancelDownload(uri, true, e);
      }

      @Override
      public void onLibraryIssuePrepared(LibraryIssue libraryIssue) {
        notifyIssueReady(uri, libraryIssue);
      }
    });
  }

  /**
   * Unlike cancelDownload, this sends no ACTION_STOPPED, fires no EventListener event and leaves
   * local data in place; it removes the task and reports failure.
   */
  private void handleIssueOpeningError(DownloadTask task) {
    notifyError(task, (Exception) null);
    cancelDownload(task);
    mTasks.remove(task.issueId);
    onDownloadProcessFinished(task, false, new Exception("Issue could not be opened"));
  }

  /**
   * Returns after reporting onDownloadFailed when no download directory can be resolved.
   */
  private void submitDownload(DownloadTask task) {
    UUID issueId = task.issueId;
    ContentValues issueValues = task.issueValues;
    String issueGuid = issueValues.getAsString("guid");
    File issueDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, issueId.toString());
    if (issueDownloadDir == null) {
      mEventListener.onDownloadFailed(task.issueValues);
      return;
    }

    LibraryIssue existingInstance = mIssues.get(issueId);

    // When the directory exists, a cached instance is reused. Otherwise the issue is loaded from
    // disk, and a load failure deletes it and starts a fresh download.
    if (issueDownloadDir.exists()) {
      Log.debug("loading libraryIssue from existing data");
      if (existingInstance != null) {
        onLibraryIssue(issueId, existingInstance, issueValues);
      } else {
        Maggio maggio = Maggio.getInstance();
        maggio.loadLibraryIssue(issueGuid, issueDownloadDir, new Maggio.LibraryIssueAdditionListener() {
          @Override
          public void onLoadedLibraryIssue(Maggio maggio, LibraryIssue libraryIssue, File filePath) {
            onLibraryIssue(issueId, libraryIssue, issueValues);
          }

          @Override
          public void onFailedLoadingLibraryIssue(Maggio maggio, String issueID, File filePath, Exception exception) {
            Log.error("issueID: " + issueID + ", filePath: " + filePath, exception);
            deleteIssueDirAndDownload(issueDownloadDir, issueId, issueGuid, issueValues);
          }
        });
      }
      return;
    }

    Log.debug("no previous issue directory, create");

    // With no directory and no cached instance, a new issue is created. With a cached instance but
    // a missing directory, the directory is recreated and the instance is reused.
    if (existingInstance == null) {
      downloadNewIssue(issueDownloadDir, issueId, issueGuid, issueValues);
      return;
    }

    if (!issueDownloadDir.mkdirs()) {
      Log.warn("Could not create directory: " + issueDownloadDir);
    }
    onLibraryIssue(issueId, existingInstance, issueValues);
  }

  private void notifyDownloadProgressed(UUID issueId, long downloadedBytes, long expectedBytes) {
    DownloadTask task = mTasks.get(issueId);
    if (task == null) {
      return;
    }
    // A total of zero or less means the size is unknown, so the percentage becomes NO_PROGRESS.
    boolean isIndeterminate = expectedBytes <= 0;

    // A missing entry counts as 0, so the first progress event for an issue is always posted.
    long lastPostedTime = mLastNotificationPostDates.containsKey(issueId) ? mLastNotificationPostDates.get(issueId) : 0;

    long now = System.currentTimeMillis();

    // Post at most one progress broadcast per 250 ms per issue
    if (now - lastPostedTime >= 250) {
      // For example, after a post at 10000 ms an event at 10200 ms is dropped and one at 10260 ms
      // is posted.
      postDownloadProgressBroadcast(issueId, downloadedBytes, expectedBytes, isIndeterminate);
      mLastNotificationPostDates.put(issueId, now);
    }
  }

  private void postDownloadProgressBroadcast(UUID uri, float downloadedBytes, float expectedBytes, boolean isIndeterminate) {
    Log.verbose("");
    Intent broadcast = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGE);
    // Float division keeps fractions before scaling: 1,500,000 of 6,000,000 bytes gives 25, and
    // the cast truncates 25.9 to 25.
    int percentage = isIndeterminate ? NO_PROGRESS : (int) ((downloadedBytes / expectedBytes) * 100);
    broadcast.putExtra(EXTRA_PROGRESS, percentage);
    broadcast.putExtra(EXTRA_PROGRESS_DOWNLOADED_BYTES, downloadedBytes);
    broadcast.putExtra(EXTRA_PROGRESS_EXPECTED_BYTES, expectedBytes);
    broadcast.putExtra(EXTRA_UUID, uri.toString());
    mBroadcastManager.sendBroadcast(broadcast);
  }

  private void writeEventDownloadCompleted(DownloadTask task) {
    mEventListener.onDownloadCompleted(task.issueValues, System.currentTimeMillis() - task.startMillis);
  }

  private void writeEventIssueReady(ContentValues issueValues) {
    mEventListener.onDownloadedIssueIsReadyToRead(issueValues);
  }

  /**
   * The cache directory is deleted and recreated only if it exists; a null or absent directory is
   * left alone.
   */
  public void cleanIssueCacheDir(Context context) {
    File dir = DataStorage.issuesCacheDir(context, mStorageLocation);
    if (dir != null && dir.exists()) {
      IOUtils.deleteDirQuietly(dir);
      if (!dir.mkdirs()) {
        Log.warn("Could not recreate issues cache dir.");
      }
    }
  }

  /**
   * The completion runs immediately when there is nothing to delete; otherwise it runs when the
   * background deletion finishes.
   */
  public void cleanIssueDownloadDir(Context context, String issueId, AdManager adManager, @Nullable IOUtils.DeleteCompletion completion) {
    File dir = DataStorage.issueDownloadDir(context, mStorageLocation, issueId);

    if (dir != null && dir.exists()) {
      IOUtils.deleteDirQuietlyInBackground(dir, completion);
    } else if (completion != null) {
      completion.onDeletionCompleted();
    }

    // The ads directory is built under the issue directory, and its container deletion is posted
    // to the main executor whether or not the issue directory existed.
    File adsDir = new File(dir, "ads");
    mMainThreadExecutor.execute(() -> adManager.deleteContainer(adsDir));
  }

  /**
   * With retainWorkflowIssues set, issues still waiting for download info are skipped in the loop.
   * The final clear still drops every instance from the cache, including the skipped ones.
   */
  public void deleteAllIssues(boolean retainWorkflowIssues) {
    for (UUID issueId : mIssues.keySet()) {
      if (!retainWorkflowIssues || !mIssuesWaitingForDownloadInformation.contains(issueId)) {
        mIssuesWaitingForDownloadInformation.remove(issueId);
        // Cancels without removing local data through the on-disk provider; the LibraryIssue is
        // deleted directly through Maggio below instead.
        cancelDownload(issueId, false, null);
        LibraryIssue libraryIssue = mIssues.get(issueId);
        if (libraryIssue != null) {
          Maggio.getInstance().deleteLibraryIssue(libraryIssue);
        }
      }
    }
    mIssues.clear();
  }

  /**
   * Cancels any running task as a user cancellation, which broadcasts ACTION_STOPPED but sends no
   * EventListener or finished callback. It then deletes the issue's data and cached instance.
   */
  public void deleteIssue(UUID issueId) {
    Assertions.assertMainThread();
    DownloadTask task = mTasks.get(issueId);
    if (task != null) {
      cancelDownloadTask(issueId, task, true);
    }
    deleteLibraryIssue(issueId);
  }
}

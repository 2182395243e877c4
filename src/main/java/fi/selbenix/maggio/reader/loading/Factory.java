/*
 * Builds IssueLoadContext objects from the per-issue URLs, sizes, page counts and files, together
 * with the rule engine, ad manager, download queue and file-system executor this factory was
 * constructed with. Those four collaborators are set once and reused for every context, so every
 * issue created here shares one download queue and executor.
 */
package fi.selbenix.maggio.reader.loading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

public class Factory {
    /**
     * These are held only to be handed on to each IssueLoadContext and are never replaced after
     * construction.
     */
    private AdManager mAdManager;
    private Executor mFileSystemExecutor;
    private IUrlDownloadQueue mDownloadQueue;
    private RuleEngine mRuleEngine;

    public Factory(@NonNull RuleEngine ruleEngine,
                   @NonNull AdManager adManager,
                   @NonNull IUrlDownloadQueue downloadQueue,
                   @NonNull Executor fileSystemExecutor) {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
    }

    /**
     * Passes the arguments straight to IssueLoadContext, with the shared rule engine and ad
     * manager first and the download queue and executor just before the listener. Any exception
     * from that constructor is logged and turned into null, so callers must check the result.
     */
    @Nullable
    public IssueLoadContext createIssueLoadContext(String identifier,
                                                   URL pdfDownloadURL,
                                                   long pdfContentLength,
                                                   int pdfPageCount,
                                                   boolean isPdfBook,
                                                   URL pdfDisplayDownloadURL,
                                                   long pdfDisplayContentLength,
                                                   int pdfDisplayPageCount,
                                                   boolean isPdfDisplayBook,
                                                   File pdfFile,
                                                   File pdfDisplayFile,
                                                   File coverFile,
                                                   File tempDirectory,
                                                   File metadataFile,
                                                   CommonBitmapManagerInfoLoadListener listener) {
        IssueLoadContext result;
        try {
            result = new IssueLoadContext(mRuleEngine,
                    mAdManager,
                    identifier,
                    pdfDownloadURL,
                    pdfContentLength,
                    pdfPageCount,
                    isPdfBook,
                    pdfDisplayDownloadURL,
                    pdfDisplayContentLength,
                    pdfDisplayPageCount,
                    isPdfDisplayBook,
                    pdfFile,
                    pdfDisplayFile,
                    coverFile,
                    tempDirectory,
                    metadataFile,
                    mDownloadQueue,
                    mFileSystemExecutor,
                    listener);
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
        return result;
    }
}

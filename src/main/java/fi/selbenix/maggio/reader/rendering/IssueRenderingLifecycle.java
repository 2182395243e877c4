/*
 * Manages the native common bitmap and palette managers for a single issue id.
 * loadedCommonBitmapManagerInfoForIssue must arrive first; it records the managers' file
 * identifier from the issue's base path and common bitmap store path. After that, a begin event
 * creates both managers once, and an end event invalidates them, so they can be created again on
 * the next begin. Events for other issue ids are ignored. A begin that arrives before the info is
 * loaded is dropped, not deferred.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.model.Issue;

import java.io.File;

public class IssueRenderingLifecycle implements CommonBitmapManagerInfoLoadListener, IssueRenderingLifecycleListener {
    private boolean mCommonBitmapStoreInfoLoaded;
    private String mCommonManagersFileIdentifier;
    private String mIssueID;
    private boolean mManagersCreated;

    /**
     * Returns null when the native libraries fail to load, so callers must handle that.
     */
    public static IssueRenderingLifecycle create(String issueId) {
        if (loadNativeLibraries()) {
            return new IssueRenderingLifecycle(issueId);
        }
        return null;
    }

    public static native void loadCommonBitmapManager(String str);

    public static native void createCommonPaletteManager(String str);

    public static native void invalidateCommonBitmapManager(String str);
    public static native void invalidateCommonPaletteManager(String str);

    public static boolean loadNativeLibraries() {
        try {
            // Loaded in this order; an UnsatisfiedLinkError from either is logged and reported as
            // false.
            System.loadLibrary("vpx");
            System.loadLibrary("maggio_native");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.error(e);
            return false;
        }
    }

    private IssueRenderingLifecycle(String issueId) {
        mIssueID = issueId;
    }

    @Override
    public boolean isCommonBitmapManagerLoaded() {
        // True only between a handled begin and end event, not merely after the info has loaded.
        return mManagersCreated;
    }

    @Override
    public void issueRenderingContextDidBeginForIssue(String issueId) {
        if (!issueId.equals(mIssueID)) {
            return;
        }
        if (!mCommonBitmapStoreInfoLoaded) {
            return;
        }
        // Repeated begin events do not create the managers twice.
        if (mManagersCreated) {
            return;
        }
        if (mCommonManagersFileIdentifier == null) {
            throw new IllegalStateException("Common managers id can't be null for issueID:".concat(issueId));
        }
        loadCommonBitmapManager(mCommonManagersFileIdentifier);
        createCommonPaletteManager(mCommonManagersFileIdentifier);
        mManagersCreated = true;
    }

    @Override
    public void issueRenderingContextDidEndForIssue(String issueId) {
        if (!issueId.equals(mIssueID)) {
            return;
        }
        if (!mCommonBitmapStoreInfoLoaded) {
            return;
        }
        // An end event without a preceding begin does nothing.
        if (!mManagersCreated) {
            return;
        }
        if (mCommonManagersFileIdentifier == null) {
            throw new IllegalStateException("Common managers id can't be null for issueID:".concat(issueId));
        }
        invalidateCommonBitmapManager(mCommonManagersFileIdentifier);
        invalidateCommonPaletteManager(mCommonManagersFileIdentifier);
        mManagersCreated = false;
    }

    @Override
    public void loadedCommonBitmapManagerInfoForIssue(Issue issue) {
        if (!issue.getID().equals(mIssueID)) {
            return;
        }
        mCommonBitmapStoreInfoLoaded = true;
        String commonBitmapStorePath = issue.getCommonBitmapStorePath();
        // A missing store path becomes an empty string so the File constructor gets a non-null
        // child.
        if (commonBitmapStorePath == null) {
            commonBitmapStorePath = "";
        }
        mCommonManagersFileIdentifier = new File(issue.getIssueBasePath(), commonBitmapStorePath).getAbsolutePath();
    }
}

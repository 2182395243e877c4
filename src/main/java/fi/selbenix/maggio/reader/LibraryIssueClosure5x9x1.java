/*
 * Makes the processed Issue available on the callback handler. It marks mandatory pages processed
 * externally, stores the Issue on the library issue and hands native-render issues to the
 * bitmap-manager listener if one is set. It then either finishes pending preparations or posts
 * that the issue is ready for preparation.
 */
package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x9x1 implements Runnable {
    final LibraryIssueClosure5x9 parent;

    public LibraryIssueClosure5x9x1(LibraryIssueClosure5x9 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.mLibraryIssue.mLoadContext == this.parent.loadContext && !this.parent.owner.mLibraryIssue.mInvalidated) {
            this.parent.owner.mLibraryIssue.mExternalState.setMandatoryPagesProcessed(true);
            // Stored before the listener and preparation calls below, which read it back from
            // mIssue.
            this.parent.owner.mLibraryIssue.mIssue = this.parent.issue;
            // issue must not be null here, since isNativeRenderVariant is called on it without a
            // check.
            if (this.parent.issue.isNativeRenderVariant() && this.parent.owner.mLibraryIssue.mCommonBitmapManagerInfoLoadListener != null) {
                this.parent.owner.mLibraryIssue.mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(this.parent.owner.mLibraryIssue.mIssue);
            }

            // When preparation listeners are already waiting, onPreparationEnded is called with
            // this issue, null and true instead of posting the ready-for-preparation event.
            if (this.parent.owner.mLibraryIssue.mPendingPreparationListeners != null) {
                this.parent.owner.mLibraryIssue.onPreparationEnded(this.parent.owner.mLibraryIssue.mIssue, null, true);
            } else {
                this.parent.owner.mLibraryIssue.postIssueReadyForPreparation();
            }
        }

    }
}

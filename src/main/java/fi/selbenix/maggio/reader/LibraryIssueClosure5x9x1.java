package fi.selbenix.maggio.reader;

class LibraryIssueClosure5x9x1 implements Runnable {
    final LibraryIssueClosure5x9 parent;

    public LibraryIssueClosure5x9x1(LibraryIssueClosure5x9 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.this$0.mLoadContext == this.parent.loadContext && !this.parent.owner.this$0.mInvalidated) {
            this.parent.owner.this$0.mExternalState.setMandatoryPagesProcessed(true);
            this.parent.owner.this$0.mIssue = this.parent.issue;
            if (this.parent.issue.isNativeRenderVariant() && this.parent.owner.this$0.mCommonBitmapManagerInfoLoadListener != null) {
                this.parent.owner.this$0.mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(this.parent.owner.this$0.mIssue);
            }

            if (this.parent.owner.this$0.mPendingPreparationListeners != null) {
                this.parent.owner.this$0.onPreparationEnded(this.parent.owner.this$0.mIssue, null, true);
            } else {
                this.parent.owner.this$0.postIssueReadyForPreparation();
            }
        }

    }
}

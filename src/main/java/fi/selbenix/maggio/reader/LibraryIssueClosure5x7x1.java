package fi.selbenix.maggio.reader;

import fi.selbenix.common.urldownload.SpeedTracker;

class LibraryIssueClosure5x7x1 implements Runnable {
    final LibraryIssueClosure5x7 parent;

    public LibraryIssueClosure5x7x1(LibraryIssueClosure5x7 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.this$0.mLoadContext == this.parent.loadContext && !this.parent.owner.this$0.mInvalidated) {
            if (this.parent.downloadedBytes > 0L) {
                if (this.parent.owner.mSpeedTracker == null) {
                    this.parent.owner.mSpeedTracker = new SpeedTracker();
                }

                this.parent.owner.mSpeedTracker.addCurrentByteCount(this.parent.downloadedBytes);
            }

            float speed = -1.0F;
            if (this.parent.owner.mSpeedTracker != null) {
                speed = (float)this.parent.owner.mSpeedTracker.getCurrentSpeed();
            }

            this.parent.owner.this$0.mExternalState.setCurrentDownloadSpeed(speed);
            this.parent.owner.this$0.mExternalState.setTotalBytesDownloaded(this.parent.downloadedBytes);
            if (this.parent.expectedTotalBytes > 0L) {
                this.parent.owner.this$0.mExternalState.setExpectedTotalBytes(this.parent.expectedTotalBytes);
            }

            this.parent.owner.this$0.postDownloadProgressed(this.parent.downloadedBytes, this.parent.expectedTotalBytes);
        }

    }
}

/*
 * Publishes download progress on the callback handler. It feeds the downloaded byte count into the
 * owner's shared SpeedTracker, which is created on first use, and copies the speed and byte counts
 * into the external state. It then posts a progress event.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.common.urldownload.SpeedTracker;

class LibraryIssueClosure5x7x1 implements Runnable {
    final LibraryIssueClosure5x7 parent;

    public LibraryIssueClosure5x7x1(LibraryIssueClosure5x7 parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.owner.mLibraryIssue.mLoadContext == this.parent.loadContext && !this.parent.owner.mLibraryIssue.mInvalidated) {
            // A report of zero bytes does not create a tracker or add to it.
            if (this.parent.downloadedBytes > 0L) {
                if (this.parent.owner.mSpeedTracker == null) {
                    this.parent.owner.mSpeedTracker = new SpeedTracker();
                }

                this.parent.owner.mSpeedTracker.addCurrentByteCount(this.parent.downloadedBytes);
            }

            // The speed stays -1 while no tracker exists, for example when no bytes have been
            // reported since it was last cleared.
            float speed = -1.0F;
            if (this.parent.owner.mSpeedTracker != null) {
                speed = (float)this.parent.owner.mSpeedTracker.getCurrentSpeed();
            }

            this.parent.owner.mLibraryIssue.mExternalState.setCurrentDownloadSpeed(speed);
            // The downloaded count is always copied, even when zero, while a non-positive expected
            // total below leaves the previous external value in place.
            this.parent.owner.mLibraryIssue.mExternalState.setTotalBytesDownloaded(this.parent.downloadedBytes);
            if (this.parent.expectedTotalBytes > 0L) {
                this.parent.owner.mLibraryIssue.mExternalState.setExpectedTotalBytes(this.parent.expectedTotalBytes);
            }

            this.parent.owner.mLibraryIssue.postDownloadProgressed(this.parent.downloadedBytes, this.parent.expectedTotalBytes);
        }

    }
}

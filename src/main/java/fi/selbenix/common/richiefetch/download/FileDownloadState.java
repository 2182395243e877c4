/*
 * Holds the phase and received byte count of one file download. The int constants are the only
 * values the IntDef annotation allows for downloadState.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FileDownloadState {
    @IntDef({CHECKING_DISK, DOWNLOADING, FINISHED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DownloadState {}

    /**
     * Starts at 0, which is CHECKING_DISK.
     */
    @DownloadState
    int downloadState;

    public static final int CHECKING_DISK = 0;
    public static final int DOWNLOADING = 1;
    public static final int FINISHED = 2;

    long totalBytesReceived = 0;
}

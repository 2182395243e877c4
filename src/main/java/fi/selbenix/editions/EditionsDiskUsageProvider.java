package fi.selbenix.editions;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Provider for data regarding disk usage of downloaded issues.
 *
 * Thread safety: thread safe.
 */
public interface EditionsDiskUsageProvider {
    /**
     * Find out total disk usage of downloaded editions in bytes.
     *
     * @param callback the closure to run when the task completes. If the task succeeded, the
     * <code>Left</code> side of the [Either] will contain the accumulated disk usage of
     * downloaded editions. Otherwise if the task failed, the <code>Right</code> side of the [Either]
     * will contain the [Error] that occurred.
     */
    void totalDiskUsageByDownloadedEditionsInBytes(
            Function1<? super Long, Unit> callback
    );

    /**
     * Find out disk usage of a downloaded edition in bytes.
     *
     * @param callback the closure to run when the task completes. If the task succeeded, the
     * <code>Left</code> side of the [Either] will contain the disk usage of the
     * downloaded edition. Otherwise if the task failed, the <code>Right</code> side of the [Either]
     * will contain the [Error] that occurred.
     */
    void diskUsageByDownloadedEdition(
            UUID edition,
            Function1<? super Long, Unit> callback
    );
}

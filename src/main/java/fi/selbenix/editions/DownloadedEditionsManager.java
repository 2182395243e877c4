package fi.selbenix.editions;

import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Manager for downloaded issues.
 *
 * Thread safety: thread safe.
 */
public interface DownloadedEditionsManager {
    /**
     * Delete a downloaded edition.
     *
     * @param editionUuid the UUID of the downloaded edition to delete
     * @param callback the closure to run after the edition has been deleted or when deletion
     * failed.
     */
    void deleteEdition(
            UUID editionUuid,
            Function0<Unit> callback
    );

    /**
     * Deletes a downloaded edition.
     *
     * @param editionUuid the UUID of the downloaded edition to delete
     * @return [Boolean] whether the edition would be deleted.
     */
    Object deleteEditionAsync(UUID editionUuid, Continuation<? super Boolean> continuation);

    /**
     * Delete all downloaded editions.
     *
     * @param onSuccess the closure to run after successful deletion, providing a list of deleted
     * editions.
     * @param onFailure the closure to run when deletion failed.
     */
    void deleteAllDownloadedEditions(
            Function1<? super List<DownloadedEdition>, Unit> onSuccess,
            Function0<Unit> onFailure
    );
}

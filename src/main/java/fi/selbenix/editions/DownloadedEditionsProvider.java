package fi.selbenix.editions;

import java.util.List;
import java.util.UUID;

/**
 * Provider for downloaded issues.
 *
 * Thread safety: thread safe.
 */
public interface DownloadedEditionsProvider {
    /**
     * Tell if an edition has been downloaded.
     *
     * @param editionUuid the UUID of the downloaded edition to query
     * @return `true` if downloaded
     */
    boolean isEditionDownloaded(UUID editionUuid);

    /**
     * Fetch all downloaded editions.
     *
     * @return list to downloaded editions
     */
    List<DownloadedEdition> downloadedEditions();
}

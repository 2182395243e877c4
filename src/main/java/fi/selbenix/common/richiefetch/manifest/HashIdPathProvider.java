/*
 * Looks up candidate file paths for a content hash identifier.
 */
package fi.selbenix.common.richiefetch.manifest;

import java.util.List;

public interface HashIdPathProvider {
    List<String> potentialPathsForHashId(final String hashId);
}

package fi.selbenix.editions.internal;

import java.util.UUID;

public interface KeepInCachePolicy {
    /**
     * Prepare this KeepInCachePolicy for an upcoming [keepInCache] call,
     * in case the object requires it and does not pose a massive performance
     * penalty to call.
     */
    public void prepare () ;

    /**
     * Policy to decide whether the Edition with given UUID should be kept in
     * cache or not.
     *
     * @param editionUuid UUID of the edition to check
     * @return [Boolean] whether it should be kept in the cache or not
     */
    boolean keepInCache(UUID editionUuid)
    ;
}

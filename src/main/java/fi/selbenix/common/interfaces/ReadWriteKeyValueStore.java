/*
 * Adds string writes to key lookup, optionally with an expiration value.
 */
package fi.selbenix.common.interfaces;

public interface ReadWriteKeyValueStore extends ReadingKeyValueStore {
    void set(String key, String value);

    void set(String key, String value, double expiration);
}

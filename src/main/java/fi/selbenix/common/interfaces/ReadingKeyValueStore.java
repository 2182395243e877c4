/*
 * Read-only contract for looking up a string value by its string key.
 */
package fi.selbenix.common.interfaces;

public interface ReadingKeyValueStore {
    String get(String key);
}

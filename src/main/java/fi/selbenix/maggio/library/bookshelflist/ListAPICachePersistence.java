/*
 * Storage contract for a cached list API response held as an XML string.
 */
package fi.selbenix.maggio.library.bookshelflist;

public interface ListAPICachePersistence {
    String read();

    void save(String xml);

    void delete();
}

/*
 * Holds the SQLite schema and query text for an on-disk cache of news article versions, their
 * per-section offline marks and their assets. Callers bind the colon-prefixed named parameters.
 * Foreign keys must be switched on for each connection before the cascading deletes work. The
 * temporary-table statements work as a sequence: create, fill, filter, then drop. Cleanup deletes
 * unmarked article versions past their age limit, which cascades their asset mappings, and then
 * removes assets that are left unmapped.
 */
package fi.selbenix.maggio.library.news.cache;

/// SQL statements for the cache of news articles and their assets.
public final class SqlStatements {

    public static final int $stable = 0;

    public static final SqlStatements INSTANCE = new SqlStatements();

    /**
     * SQLite leaves foreign key enforcement off on each new connection. Without this statement,
     * the ON DELETE CASCADE clauses below never fire, and offline marks or asset mappings outlive
     * their article.
     */
    public static final String enableForeignKeys = "PRAGMA foreign_keys = ON";

    /**
     * A publisher id can have several rows here, one per content hash. save_time drives both the
     * latest-version lookup and the age check in cleanup.
     */
    public static final String articleTableDefinition = "\n    CREATE TABLE IF NOT EXISTS article (\n        publisher_id TEXT NOT NULL,\n        content_hash TEXT NOT NULL,\n        save_time INTEGER NOT NULL,\n        article_feed_article BLOB,\n        PRIMARY KEY (publisher_id, content_hash)\n    )\n    ";

    /**
     * Marks an article version as kept offline for a section. Deleting the article row cascades to
     * these marks, and the article row must exist before a mark is inserted.
     */
    public static final String articleOfflineTableDefinition = "\n    CREATE TABLE IF NOT EXISTS article_offline (\n        publisher_id TEXT NOT NULL,\n        content_hash TEXT NOT NULL,\n        section_url TEXT,\n        PRIMARY KEY (publisher_id, content_hash, section_url),\n        FOREIGN KEY (publisher_id, content_hash) REFERENCES article (publisher_id, content_hash) ON DELETE CASCADE\n    )\n    ";

    public static final String articleOfflineArticleIdIndexDefinition = "\n    CREATE INDEX IF NOT EXISTS article_offline_article_id_index\n    ON article_offline (publisher_id, content_hash)\n    ";

    /**
     * The CHECK keeps width and height either both set or both NULL, so the largest-variant query
     * only sees rows that have both dimensions.
     */
    public static final String assetTableDefinition = "\n    CREATE TABLE IF NOT EXISTS asset (\n        url TEXT NOT NULL PRIMARY KEY,\n        url_without_query TEXT NOT NULL,\n        content_type TEXT NOT NULL,\n        width INTEGER,\n        height INTEGER,\n        data BLOB NOT NULL,\n        CHECK ((width IS NULL AND height IS NULL) OR (width IS NOT NULL AND height IS NOT NULL))\n    )\n    ";

    /**
     * Links article versions to the assets they use. Deleting either side removes the link, and
     * that is what leaves assets unmapped for the orphan cleanup.
     */
    public static final String articleToAssetTableDefinition = "\n    CREATE TABLE IF NOT EXISTS article_to_asset (\n        publisher_id TEXT NOT NULL,\n        content_hash TEXT NOT NULL,\n        url TEXT NOT NULL,\n        FOREIGN KEY (publisher_id, content_hash) REFERENCES article (publisher_id, content_hash) ON DELETE CASCADE,\n        FOREIGN KEY (url) REFERENCES asset (url) ON DELETE CASCADE\n    )\n    ";

    public static final String articleToAssetArticleIdIndexDefinition = "\n    CREATE INDEX IF NOT EXISTS article_to_asset_article_id_index\n    ON article_to_asset (publisher_id, content_hash)\n    ";

    public static final String articleToAssetUrlIndexDefinition = "\n    CREATE INDEX IF NOT EXISTS article_to_asset_url_index\n    ON article_to_asset (url);\n    ";

    /**
     * Temporary tables exist only on the current connection. Because there is no IF NOT EXISTS,
     * this fails if feed_url is still present, so the drop must run before it is created again.
     * The UNIQUE column makes inserting the same URL twice fail.
     */
    public static final String sectionFeedUrlTableDefinition = "\n    CREATE TEMPORARY TABLE feed_url (\n        url TEXT NOT NULL UNIQUE\n    )\n    ";

    /**
     * Removes offline marks for sections that are no longer listed. If feed_url is empty, NOT IN
     * over an empty set is true, so every mark is deleted.
     */
    public static final String sectionFeedUrlFilterSql = "\n    DELETE FROM article_offline\n    WHERE section_url NOT IN (\n        SELECT url\n        FROM feed_url\n    )\n    ";

    public static final String sectionFeedUrlsTableDrop = "\n    DROP TABLE feed_url\n    ";

    /**
     * Upserts on the article key. A new version is inserted. Resaving an existing version updates
     * its time and blob only when the stored blob differs, so identical content keeps its old
     * save_time.
     */
    public static final String articleSaveSql = "\n    INSERT INTO article (publisher_id, content_hash, save_time, article_feed_article)\n    VALUES (:publisherId, :contentHash, :saveTime, :article)\n    ON CONFLICT DO UPDATE SET\n        save_time = excluded.save_time,\n        article_feed_article = excluded.article_feed_article\n    WHERE article_feed_article != excluded.article_feed_article\n    ";

    /**
     * ON CONFLICT DO NOTHING turns marking the same article for the same section again into a
     * no-op.
     */
    public static final String articleOfflineInsertSql = "\n    INSERT INTO article_offline (publisher_id, content_hash, section_url)\n    VALUES (:publisherId, :contentHash, :sectionUrl)\n    ON CONFLICT DO NOTHING\n    ";

    public static final String articleReadSql = "\n    SELECT article_feed_article\n    FROM article\n    WHERE publisher_id = :publisherId\n      AND content_hash = :contentHash\n    ";

    /**
     * Returns the content hash with the newest save_time for a publisher, or no row when nothing
     * is cached for it.
     */
    public static final String articleLatestVersionContentHashReadSql = "\n    SELECT content_hash\n    FROM article\n    WHERE publisher_id = :publisherId\n    ORDER BY save_time DESC\n    LIMIT 1\n    ";

    /**
     * Has no key or unique constraint, so the same id may be inserted twice without changing what
     * the NOT IN filter keeps.
     */
    public static final String sectionFeedIdsTableDefinition = "\n    CREATE TEMPORARY TABLE feed_article_id (\n        publisher_id TEXT NOT NULL,\n        content_hash TEXT NOT NULL\n    )\n    ";

    public static final String sectionFeedIdsInsertSql = "\n    INSERT INTO feed_article_id (publisher_id, content_hash)\n    VALUES (:publisherId, :contentHash)\n    ";

    /**
     * Removes one section's marks for articles that are missing from feed_article_id. For example,
     * if section S marks A and B and the table holds only A, B's mark is deleted, and marks in
     * other sections stay.
     */
    public static final String articleUnmarkOfflineSql = "\n    DELETE FROM article_offline\n    WHERE section_url = :sectionUrl\n    AND (publisher_id, content_hash) NOT IN (\n        SELECT publisher_id, content_hash\n        FROM feed_article_id\n    )\n    ";

    public static final String sectionFeedIdsTableDropSql = "\n    DROP TABLE feed_article_id\n    ";

    public static final String articleExistsSql = "\n    SELECT 1\n    FROM article\n    WHERE publisher_id = :publisherId\n      AND content_hash = :contentHash\n    ";

    /**
     * Deletes unmarked versions once :now exceeds save_time by more than 300 in save_time's units.
     * For example, a version saved at 1000 is deleted at now 1301 but kept at 1300. The cascade
     * also drops its asset mappings, so run this before the orphaned-asset delete.
     */
    public static final String articleDeleteOrphanedSql = "\n    DELETE FROM article\n    WHERE (publisher_id, content_hash) NOT IN (\n        SELECT publisher_id, content_hash\n        FROM article_offline\n      )\n      AND :now - save_time > 300\n    ";

    /**
     * Removes every asset that no article version maps to any more, including any asset stored
     * without a mapping.
     */
    public static final String deleteOrphanedAssetsSql = "\n    DELETE FROM asset\n    WHERE url NOT IN (\n        SELECT url\n        FROM article_to_asset\n    )\n    ";

    /**
     * Changes only save_time, which delays the point at which the orphan cleanup can delete this
     * version.
     */
    public static final String articleUpdateSaveTimeSql = "\n    UPDATE article\n    SET save_time = :saveTime\n    WHERE publisher_id = :publisherId\n      AND content_hash = :contentHash\n    ";

    /**
     * Upserts on url, overwriting type, size and data but keeping the stored url_without_query.
     */
    public static final String assetInsertSql = "\n    INSERT INTO asset (url, url_without_query, content_type, width, height, data)\n    VALUES (:url, :urlWithoutQuery, :contentType, :width, :height, :data)\n    ON CONFLICT DO\n    UPDATE SET\n        content_type = excluded.content_type,\n        width = excluded.width,\n        height = excluded.height,\n        data = excluded.data\n    ";

    public static final String assetMappingInsertSql = "\n    INSERT INTO article_to_asset (publisher_id, content_hash, url)\n    VALUES (:publisherId, :contentHash, :url)\n    ON CONFLICT DO NOTHING\n    ";

    public static final String assetReadSql = "\n    SELECT data, content_type, width, height\n    FROM asset\n    WHERE url = :url\n    ";

    /**
     * Picks, among the variants that share a query-less URL, the one with the largest pixel area.
     * For example, 1024x512 (524288) beats 800x600 (480000). Variants without dimensions are never
     * chosen.
     */
    public static final String assetReadLargestSql = "\n    SELECT data, content_type, width, height\n    FROM asset\n    WHERE url_without_query = :urlWithoutQuery\n    AND width IS NOT NULL\n    AND height IS NOT NULL\n    ORDER BY width * height DESC\n    LIMIT 1\n    ";

    public static final String sectionFeedUrlsInsertSql = "\n    INSERT INTO feed_url (url)\n    VALUES (:url)\n    ";

    private SqlStatements() {}

    /**
     * Each getter returns its constant, for callers that reach the statements through INSTANCE.
     */
    public final String getArticleDeleteOrphanedSql() {
        return articleDeleteOrphanedSql;
    }

    public final String getArticleExistsSql() {
        return articleExistsSql;
    }

    public final String getArticleLatestVersionContentHashReadSql() {
        return articleLatestVersionContentHashReadSql;
    }

    public final String getArticleOfflineArticleIdIndexDefinition() {
        return articleOfflineArticleIdIndexDefinition;
    }

    public final String getArticleOfflineInsertSql() {
        return articleOfflineInsertSql;
    }

    public final String getArticleOfflineTableDefinition() {
        return articleOfflineTableDefinition;
    }

    public final String getArticleReadSql() {
        return articleReadSql;
    }

    public final String getArticleSaveSql() {
        return articleSaveSql;
    }

    public final String getArticleTableDefinition() {
        return articleTableDefinition;
    }

    public final String getArticleToAssetArticleIdIndexDefinition() {
        return articleToAssetArticleIdIndexDefinition;
    }

    public final String getArticleToAssetTableDefinition() {
        return articleToAssetTableDefinition;
    }

    public final String getArticleToAssetUrlIndexDefinition() {
        return articleToAssetUrlIndexDefinition;
    }

    public final String getArticleUnmarkOfflineSql() {
        return articleUnmarkOfflineSql;
    }

    public final String getArticleUpdateSaveTimeSql() {
        return articleUpdateSaveTimeSql;
    }

    public final String getAssetInsertSql() {
        return assetInsertSql;
    }

    public final String getAssetMappingInsertSql() {
        return assetMappingInsertSql;
    }

    public final String getAssetReadLargestSql() {
        return assetReadLargestSql;
    }

    public final String getAssetReadSql() {
        return assetReadSql;
    }

    public final String getAssetTableDefinition() {
        return assetTableDefinition;
    }

    public final String getDeleteOrphanedAssetsSql() {
        return deleteOrphanedAssetsSql;
    }

    public final String getEnableForeignKeys() {
        return enableForeignKeys;
    }

    public final String getSectionFeedIdsInsertSql() {
        return sectionFeedIdsInsertSql;
    }

    public final String getSectionFeedIdsTableDefinition() {
        return sectionFeedIdsTableDefinition;
    }

    public final String getSectionFeedIdsTableDropSql() {
        return sectionFeedIdsTableDropSql;
    }

    public final String getSectionFeedUrlFilterSql() {
        return sectionFeedUrlFilterSql;
    }

    public final String getSectionFeedUrlTableDefinition() {
        return sectionFeedUrlTableDefinition;
    }

    public final String getSectionFeedUrlsInsertSql() {
        return sectionFeedUrlsInsertSql;
    }

    public final String getSectionFeedUrlsTableDrop() {
        return sectionFeedUrlsTableDrop;
    }
}

/*
 * Opens one in-memory SQLite connection, attaches each organization's catalog file under the
 * organization's name, and answers edition, product and count queries over the UNION of every
 * organization's issues table, left-joined to issues_ext when present. open must run on the main
 * thread before any query. Until then, and after close, queries return an empty paginator, map or
 * list, or null. The three paginator queries give the shared connection, the mutex and a row
 * reader to a PaginatorImpl and keep it so close can invalidate it. Counts, single editions and
 * products are read directly and must run off the main thread.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.database.sqlite.SQLiteDatabaseCorruptException

import fi.selbenix.common.Assertions.assertMainThread
import fi.selbenix.common.Assertions.assertNotMainThread
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.IssueColumn.ORGANIZATION_TAG
import fi.selbenix.editions.internal.provider.IssueColumn.PRODUCT_TAG
import fi.selbenix.editions.internal.provider.IssueColumn.PUBLISHED_AT
import android.database.sqlite.SQLiteDatabase

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.sync.Mutex

/**
 * The mutex is never locked here; it is only passed on to each PaginatorImpl.
 */
internal class CatalogDatabase(
    private val organizations: List<String>,
    private val databasePath: String,
    private val mutex: Mutex
) {
    /**
     * Null until open succeeds and again after close; every public query checks it first and falls
     * back to an empty result.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Set at the end of open; it decides whether both column lists include IssueExtColumn entries
     * and whether issues_ext is joined, and each EditionDatabaseReader gets the same flag so it
     * reads the matching columns.
     */
    private var issuesExtTableExists = false
    private val paginators = mutableListOf<PaginatorImpl>()
    /**
     * Formats date bounds as ISO 8601 text; with the GMT zone the XXX offset prints as Z, e.g.
     * 2024-03-05T10:00:00Z.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        java.util.Locale.ROOT
    ).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
    // Track database files separately
    private val databases: Map<String, OrganizationCatalogDatabase> =
        organizations.associateWith {
            val file = File(databasePath, "$it.sqlite3")
            OrganizationCatalogDatabase(it, file)
        }

    /**
     * Lists editions from every organization, newest first; pageSize is handed to PaginatorImpl
     * unchanged.
     */
    fun allEditions(pageSize: Int = 0): Paginator {
        assertMainThread()
        database?.let {
            val ordering = "ORDER BY published_at DESC"
            val query = "${allIssuesQuery()} $ordering"
            val paginator = PaginatorImpl(pageSize, query, it, mutex, EditionDatabaseReader(
                    dateFormat,
                    issuesExtTableExists
                )::readEdition)
            paginators.add(paginator)
            return paginator
        } ?: run {
            return EmptyPaginator()
        }
    }

    /**
     * Narrows the union by (product, organization) pairs and a date range, newest first; a null
     * list or null date skips that filter.
     */
    fun editions(
        organizationProductTags: List<ProductTag>?,
        fromDate: Date?,
        toDate: Date?,
        pageSize: Int?
    ): Paginator {
        assertMainThread()
        val database = database
        if (database == null) {
            return EmptyPaginator()
        }

        val query = allIssuesQuery()
        val whereClauses = mutableListOf<String>()

        // Filter by organizations and products
        organizationProductTags?.let { tags ->
            val orgProductWhere = tags.map { "(product_tag = '${it.product.escapeSql()}' AND org_tag = '${it.organization.escapeSql()}')" }
            // The pairs are ORed inside one pair of parentheses so the date clauses ANDed later
            // apply to every pair, e.g. ((A) OR (B)) AND date.
            whereClauses.add("(${orgProductWhere.joinToString(" OR ")})")
        }

        // Filter by date range
        fromDate?.let { whereClauses.add("datetime(published_at) >= datetime('${dateFormat.format(it)}')") }
        // fromDate is inclusive and toDate exclusive; datetime() on both sides normalizes stored
        // values with any offset to UTC text before comparing.
        toDate?.let { whereClauses.add("datetime(published_at) < datetime('${dateFormat.format(it)}')") } //right outside

        // Combine where clauses
        val finalQuery = if (whereClauses.isNotEmpty()) "SELECT ${getColumnsForQuery()} FROM ($query) WHERE ${whereClauses.joinToString(" AND ")}" else query

        // Add ordering by published date in descending order
        val orderedQuery = "$finalQuery ORDER BY published_at DESC"

        // With no filters the union is ordered directly, otherwise the outer SELECT wraps it; a
        // null pageSize becomes 0, matching allEditions' default.
        val paginator = PaginatorImpl(pageSize ?: 0, orderedQuery, database, mutex, EditionDatabaseReader(dateFormat, issuesExtTableExists)::readEdition)
        paginators.add(paginator)
        return paginator
    }

    /**
     * Finds the editions with one exact title inside one organization and product, newest first.
     */
    fun editions(title: String, organizationProductTag: ProductTag, pageSize: Int?): Paginator
    {
        assertMainThread()
        database?.let {
            val columns = getColumnsForQuery()
            val subquery = allIssuesQuery()
            val org = organizationProductTag.organization
            val productTag = organizationProductTag.product
            // Every caller-supplied value is embedded as a literal with single quotes doubled,
            // e.g. O'Hara becomes 'O''Hara'.
            val query =  """
            SELECT $columns
            FROM ($subquery)
            WHERE name = '${title.escapeSql()}'
              AND org_tag = '${org.escapeSql()}'
              AND product_tag = '${productTag.escapeSql()}'
            ORDER BY published_at DESC
        """.trimIndent()
            val paginator = PaginatorImpl(pageSize ?: 0, query, it, mutex, EditionDatabaseReader(dateFormat, issuesExtTableExists)::readEdition)
            paginators.add(paginator)
            return paginator
        } ?: run {
            return EmptyPaginator()
        }
    }

    /**
     * Returns counts keyed by year and then month, e.g. {"2024": {"03": 12}}; a null tag list
     * counts every edition. Any failure while querying discards the partial map and returns an
     * empty one.
     */
    fun editionCounts(organizationProductTags: List<ProductTag>?): Map<String, MutableMap<String, Int>> {
        assertNotMainThread()
        val database = database ?: return emptyMap()

        // strftime yields zero-padded text such as '2024' and '03'; year, month and count are read
        // back below by position 0, 1 and 2.
        val groupings = "strftime('%Y', ${PUBLISHED_AT.dbName}) AS year, strftime('%m', ${PUBLISHED_AT.dbName}) AS month"

        val whereClause = organizationProductTags?.let { tags ->
            val orgProductWhereClauses = tags.map { "(${PRODUCT_TAG.dbName} = '${it.product.escapeSql()}' AND ${ORGANIZATION_TAG.dbName} = '${it.organization.escapeSql()}')" }
            "WHERE ${orgProductWhereClauses.joinToString(" OR ")}"
        } ?: ""

        val query = """
        SELECT $groupings, COUNT(*) AS count
        FROM (${allIssuesQuery()})
        $whereClause
        GROUP BY year, month
        ORDER BY year, month;
    """.trimIndent()

        val resultMap = mutableMapOf<String, MutableMap<String, Int>>()

        try {
            database.rawQuery(query, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val year = cursor.getString(0)
                    val month = cursor.getString(1)
                    val count = cursor.getInt(2)

                    // GROUP BY makes each month key unique within its year, so no count is
                    // overwritten.
                    resultMap
                        .getOrPut(year) { mutableMapOf() }[month] = count
                }
            }
        } catch (e: Throwable) {
            Log.warn(e)
            return emptyMap()
        }

        return resultMap
    }

    /**
     * Looks up one edition by UUID; query errors and parse errors are both logged and leave the
     * result null. The id is written in lowercase, so it only matches uuid values stored that way.
     */
    fun edition(id: UUID): Edition? {
        assertNotMainThread()
        val database = database ?: return null
        var edition: Edition? = null
        val query = "SELECT ${getColumnsForQuery()} FROM (${allIssuesQuery()}) WHERE uuid = '${id.toString().lowercase()}'"
        var cursor: Cursor? = null

        try {
            cursor = database.rawQuery(query, null)
            if (cursor.moveToNext()) {
                try {
                    edition = EditionDatabaseReader(dateFormat, issuesExtTableExists).readEdition(cursor)
                } catch (e: Exception) {
                    Log.error("Error parsing Edition: ${e.localizedMessage}")
                }
            }
        } catch (e: Exception) {
            Log.error("Error getting Edition: ${e.localizedMessage}")
        }

        // Closed after the try so the cursor is released whether reading succeeded or threw.
        cursor?.close()

        return edition
    }

    // Escapes single quotes for use inside an SQL string literal
    private fun String.escapeSql(): String = replace("'", "''")

    /**
     * Reads one attached schema; the LEFT JOIN keeps issues that have no issues_ext row.
     */
    private fun allIssuesInOrgQuery(org: String): String
    {
        var query = """
            SELECT ${getColumnsForInnerQuery()}
            FROM '$org'.issues            
            """.trimIndent()
        if (issuesExtTableExists) {
            query += """
            LEFT JOIN '$org'.issues_ext ON '$org'.issues.uuid = '$org'.issues_ext.uuid
            """.trimIndent()
        }
        return query
    }

    /**
     * For organizations a and b this gives "SELECT … FROM 'a'.issues UNION SELECT … FROM
     * 'b'.issues"; UNION also drops rows identical in every column.
     */
    private fun allIssuesQuery(): String = organizations.joinToString(" UNION ") { organization ->
        allIssuesInOrgQuery(organization)
    }

    /**
     * Names used inside each per-organization select; both column builders follow the same
     * orderedCases order so positions in the subquery and the outer select line up.
     */
    private fun getColumnsForInnerQuery(): String {
        val columns = IssueColumn.orderedCases.map { it.innerQueryName }.toMutableList()
        if (issuesExtTableExists) {
            columns += IssueExtColumn.orderedCases.map { it.innerQueryName }
        }
        return columns.joinToString(",")
    }

    /**
     * Names used when selecting from the union subquery.
     */
    private fun getColumnsForQuery(): String {
        val columns = IssueColumn.orderedCases.map { it.dbName }.toMutableList()
        if (issuesExtTableExists) {
            columns += IssueExtColumn.orderedCases.map { it.dbName }
        }
        return columns.joinToString(",")
    }

    /**
     * DISTINCT removes duplicates within one organization; the UNION in products removes them
     * across organizations.
     */
    private fun productsQuery(org: String): String {
        return "SELECT DISTINCT product_tag, product_name, org_tag FROM '$org'.issues"
    }

    /**
     * Returns null for an organization not passed to the constructor, whether or not open has run.
     */
    fun getOrganizationDatabase(organization: String): OrganizationCatalogDatabase? {
        assertNotMainThread()
        return databases[organization]
    }

    /**
     * Paginators are invalidated and forgotten before the connection is closed and set to null, so
     * a later open starts a fresh list.
     */
    fun close() {
        assertMainThread()
        paginators.forEach { it.invalidate() }
        paginators.clear()
        RichieErrorReporting.addBreadcrumb("Closing database with org(s): ${organizations.joinToString(", ")} (${Integer.toHexString(hashCode())})")
        database?.close()
        database = null
    }

    /**
     * A second call while already open does nothing. Files that don't exist are skipped with a log
     * entry instead of being attached.
     */
    fun open() {
        assertMainThread()

        if (database != null) {
            return
        }
        RichieErrorReporting.addBreadcrumb("Opening database with org(s): ${organizations.joinToString(", ")} (${Integer.toHexString(hashCode())})")
        // The in-memory main database stays empty; it only hosts the attached schemas.
        val tmpDatabase = SQLiteDatabase.openOrCreateDatabase(":memory:", null)

        for ((key, value) in databases) {
            if (!value.file.exists()) {
                Log.verbose { "Database doesn't exist, can't attach: ${value.path}" }
                continue
            }

            try {
                val attachDbSql = "ATTACH DATABASE '${value.path}' AS '${key}';"
                tmpDatabase.execSQL(attachDbSql)
            } catch (e: SQLiteDatabaseCorruptException) {
                RichieErrorReporting.addBreadcrumb("Database ${value.path} is corrupt")
                Log.warn {
                    "Deleting databases"
                }
                databases.values.forEach { database ->
                    database.file.delete()
                }
                throw IllegalStateException("Database corrupt and deleted")
            } catch (e: Exception) {
                // Other attach failures are only recorded, and the loop goes on to the next
                // organization.
                RichieErrorReporting.addBreadcrumb("Attaching database ${value.path} failed with exception: ${e::class.java.name} '${e.message}' (${Integer.toHexString(hashCode())})")
            }
        }

        tmpDatabase.execSQL("PRAGMA foreign_keys = ON")

        database = tmpDatabase
        // Checked over the full organization list once the connection is assigned.
        issuesExtTableExists = CatalogDatabaseKt.checkIssuesExtTableExists(tmpDatabase, organizations)
    }

    /**
     * Runs on the calling thread and returns one product per distinct tag, name and organization
     * row.
     */
    fun products(): List<EditionsProduct> {
        assertNotMainThread()
        val database = database ?: return emptyList()
        val query = organizations.joinToString(" UNION ") { organization ->
            productsQuery(organization)
        }

        val cursor = database.rawQuery(query, null)
        val productTagIndex = cursor.getColumnIndex("product_tag")
        val productNameIndex = cursor.getColumnIndex("product_name")
        val orgTagIndex = cursor.getColumnIndex("org_tag")
        val products = mutableListOf<EditionsProduct>()

        while (cursor.moveToNext()) {
            try {
                val productTag = cursor.getString(productTagIndex)
                val productName = cursor.getString(productNameIndex)
                val organizationTag = cursor.getString(orgTagIndex)
                // A product whose tag differs from its organization tag gets a prefixed id, e.g.
                // org "news" and product "sport" give "news/sport"; otherwise the id is the tag
                // alone.
                if (productTag != organizationTag) {
                    val productId = "$organizationTag/$productTag"
                    // A null product name throws here; that row is logged and skipped, and the
                    // loop continues.
                    products.add(EditionsProduct(productId, productName!!))
                } else {
                    products.add(EditionsProduct(productTag!!, productName!!))
                }
            } catch (e: Exception) {
                fi.selbenix.common.Log.error("Error parsing product")
            }
        }

        cursor.close()

        return products
    }
}

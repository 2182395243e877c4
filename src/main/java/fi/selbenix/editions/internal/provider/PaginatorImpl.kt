/*
 * Serves database query results page by page through callbacks. Each next call is launched on the
 * main scope and holds the shared mutex for its whole run. The first call runs the SQL query, and
 * every call then reads up to pageSize rows from the open cursor on the fs context. Once
 * invalidate has run, every later call fails with InvalidPaginatorException.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.InvalidPaginatorException
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import android.database.sqlite.SQLiteDatabase

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PaginatorImpl(
    val pageSize: Int = 0,
    val query: String,
    val db: SQLiteDatabase,
    val mutex: Mutex,
    val readEdition: (cursor: Cursor) -> Edition?
) : Paginator {
    private var isValid = true
    /**
     * Opened by the first next call, and closed either when the rows run out or on invalidate.
     */
    private var cursor: Cursor? = null
    /**
     * Set when rawQuery throws, so later calls get an empty final page instead of an error.
     */
    private var queryFailure = false

    fun invalidate() {
        isValid = false
        cursor?.close()
    }

    private suspend fun executeQueryIfNeeded() = withContext(CoroutineContexts.fs) {
        try {
            cursor = db.rawQuery(query, null)
        } catch (e: Exception) {
            queryFailure = true
        }
    }

    private suspend fun nextEditions(): Result<Page> = withContext(CoroutineContexts.fs) {
        if (queryFailure) {
            return@withContext Result.success(Page(false, emptyList()))
        }
        val cursor = cursor ?: return@withContext Result.failure(InvalidPaginatorException())

        try {
            val editions = mutableListOf<Edition>()
            var index = 0
            // A page size of 0 reads all remaining rows.
            while (index < pageSize || pageSize == 0) {
                if (!cursor.moveToNext()) {
                    break
                }
                try {
                    // A null from readEdition skips the row without counting it, so such rows do
                    // not shrink the page.
                    editions.add(readEdition(cursor) ?: continue)
                } catch (e: Exception) {
                    Log.error("Error parsing Edition: ${e.localizedMessage}")
                    continue
                }
                index++
            }
            // After a full page the cursor sits on the last row read. With pageSize 2 and exactly
            // 2 rows this is true, and the next call returns an empty page with hasMore false.
            val hasMore = !cursor.isAfterLast
            if (!hasMore) {
                cursor.close()
            }
            Result.success(Page(hasMore, editions))
        } catch (e: Exception) {
            Result.failure(InvalidPaginatorException())
        }
    }

    override fun next(callback: (Result<Page>) -> Unit) {
        Scopes.main.launch {
            mutex.withLock {
                if (!isValid) {
                    callback(Result.failure(InvalidPaginatorException()))
                    return@launch
                }
                // The query runs only once, and a failed query is not run again.
                if (cursor == null && !queryFailure) {
                    executeQueryIfNeeded()
                }
                callback(nextEditions())
            }
        }
    }
}

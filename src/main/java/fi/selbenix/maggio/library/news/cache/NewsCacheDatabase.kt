/*
 * Wraps one Android SQLite database, opened read-write from a file or in memory and created if
 * absent. create() sets up the schema: it runs the foreign-keys statement first, then creates
 * every table and index in one transaction. Reads go through cursor(), which hands the block a
 * cursor already moved to its first row and closes it afterwards. Writes use prepared statements
 * from statement(), which are cached by their SQL text, while transaction() and vacuum() act on
 * the whole database.
 */
package fi.selbenix.maggio.library.news.cache

import android.database.Cursor

import android.database.CursorWindow
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import java.io.File

class NewsCacheDatabase(location: Location) {

    sealed interface Location {
        data object Memory : Location

        data class DatabaseFile(val file: File) : Location
    }

    private val statementCache = mutableMapOf<String, SQLiteStatement>()

    /**
     * Stays null for the in-memory location, so getFileSize() can report nothing in that case.
     */
    private val databaseFile = (location as? Location.DatabaseFile)?.file
    private val database = SQLiteDatabase.openDatabase(
        when (location) {
            is Location.DatabaseFile -> location.file.absolutePath
            is Location.Memory -> ":memory:"
        },
        null,
        SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY,
    )

    fun create() {
        database.execSQL(SqlStatements.enableForeignKeys)
        database.withTransaction {
            database.execSQL(SqlStatements.articleTableDefinition)
            database.execSQL(SqlStatements.articleOfflineTableDefinition)
            database.execSQL(SqlStatements.articleOfflineArticleIdIndexDefinition)
            database.execSQL(SqlStatements.assetTableDefinition)
            database.execSQL(SqlStatements.articleToAssetTableDefinition)
            database.execSQL(SqlStatements.articleToAssetUrlIndexDefinition)
            database.execSQL(SqlStatements.articleToAssetArticleIdIndexDefinition)
        }
    }

    fun <T> cursor(statement: String, selectionArgs: Array<String>, block: (Cursor) -> T): T {
        val cursor = database.rawQuery(statement, selectionArgs)
        (cursor as? SQLiteCursor)?.window = CursorWindow("NewsCacheWindow", 16 * 1024 * 1024)

        // If the query has no rows, the cursor is left after the last row, so the block must check
        // the position before reading.
        cursor.moveToNext() // Move to the first row.

        // The cursor is closed even when the block throws, so the block must not return the cursor
        // or read from it later.
        val result = try {
            block(cursor)
        } finally {
            cursor.close()
        }
        return result
    }

    fun getFileSize(): Long? {
        // File.length() gives 0 for a missing file, so 0 does not always mean an empty database.
        return databaseFile?.length()
    }

    fun statement(statement: String): SQLiteStatement {
        // Every caller passing the same SQL string gets the same statement object. Its bindings
        // are cleared here so values from an earlier use do not leak into the next one.
        return statementCache.getOrPut(statement) { database.compileStatement(statement) }.apply { clearBindings() }
    }

    fun transaction(block: (SQLiteDatabase) -> Unit) {
        database.withTransaction { block(database) }
    }

    fun vacuum() {
        // VACUUM cannot run inside a transaction, so do not call this from within transaction().
        database.execSQL("VACUUM")
    }
}

/*
 * Wraps one organization's SQLite catalog file and opens it only for the duration of a public
 * call. metadata() reads generation and hash values from the meta table. applyDiff() first checks
 * that a diff's JSON header names the same previous hash as the one stored. It then runs the
 * diff's statements in a single transaction. Both public methods call open() first and close() at
 * their normal end, and failures are logged or reported rather than thrown.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONObject

internal class OrganizationCatalogDatabase(val organization: String, val file: File) {
    val path: String
        get() = file.absolutePath
    private var db: SQLiteDatabase? = null

    /**
     * Resetting the field to null lets the next open() call reopen the file instead of returning
     * early.
     */
    private fun close() {
        db?.close()
        db = null
    }

    private fun metadataWithDatabaseOpen(): MetaData? {
        var issuesHash: String? = null
        var generation: String? = null
        var previousIssuesHash: String? = null

        var cursor: Cursor? = null

        try {
            // The meta table is read as key/value rows, with column 0 as the key and column 1 as
            // the value; if the database is not open the method returns null.
            cursor = (db ?: return null).rawQuery("SELECT * FROM meta", null) ?: return null
            while (cursor.moveToNext()) {
                when (cursor.getString(0)) {
                    "generation" -> generation = cursor.getString(1)
                    "issues_hash" -> issuesHash = cursor.getString(1)
                    "previous_issues_hash" -> previousIssuesHash = cursor.getString(1)
                }
            }
        } catch (e: Exception) {
            Log.error("Getting metadata from $organization: ${e.localizedMessage}")
        } finally {
            cursor?.close()
        }

        // Both issues_hash and generation must be present, while previous_issues_hash is optional;
        // for example, a table holding only a generation row yields null.
        if (issuesHash != null && generation != null) {
            Log.info("Metadata for $organization is $issuesHash")
            return MetaData(issuesHash, generation, previousIssuesHash)
        }

        return null
    }

    private fun open() {
        // Already open, or the database file doesn't exist
        if (db != null) return
        if (!file.exists()) {
            Log.verbose { "Database doesn't exist: $path" }
            return
        }

        try {
            db = SQLiteDatabase.openDatabase(path, null, 2)
        } catch (e: Exception) {
            // Leave the database closed if it can't be opened
        }
    }

    data class MetaData(
        val issuesHash: String,
        val generation: String,
        val previousIssuesHash: String?
    )

    /**
     * Relies on the database already being opened by applyDiff. A null header means there is
     * nothing to check. Otherwise the JSON after the prefix must carry a previous_issues_hash
     * equal to the stored issues_hash; for example, a header hash "a" against a stored "a" passes,
     * while a stored "b" is reported and rejected.
     */
    private fun validateDiffPreconditions(diffInformation: String?): Boolean {
        if (diffInformation == null) return true
        val jsonHead = diffInformation.removePrefix("-- richie-sqlite-diff-merged: ")
        try {
            val previousHash = JSONObject(jsonHead).getString("previous_issues_hash")
            val issuesHash = metadataWithDatabaseOpen()
            if (issuesHash == null) {
                RichieErrorReporting.sendErrorReport(
                    "Unable to apply diff",
                    "Can't read metadata from catalog DB",
                    mapOf("DIFF_INFO" to diffInformation)
                )
                return false
            } else if (issuesHash.issuesHash != previousHash) {
                RichieErrorReporting.sendErrorReport(
                    "Unable to apply diff",
                    "Catalog DB hash doesn't match",
                    mapOf("DIFF_INFO" to diffInformation)
                )
                return false
            }
        } catch (e: Exception) {
            RichieErrorReporting.sendErrorReport(
                "Unable to apply diff",
                "Catalog diff head can't be parsed",
                mapOf("DIFF_INFO" to diffInformation)
            )
            return false
        }
        return true
    }

    fun applyDiff(sql: String): Boolean {
        open()
        if (sql.isEmpty()) return true

        val linesToExecute = sql.split("\n")
        // The first line is taken as the diff header.
        val diffInformation = linesToExecute.firstOrNull()?.trim()

        if (!validateDiffPreconditions(diffInformation)) return false

        var succeeded = true
        // If open() left db null, no statements run and the method still returns true.
        db?.let { db ->
            db.beginTransaction()
            try {
                // A header in the expected form starts with "--", so this loop skips it along with
                // the other comment lines and blank lines.
                for (line: String in linesToExecute) {
                    val lineTrimmed = line.trim()
                    if (lineTrimmed.startsWith("INSERT") ||
                        lineTrimmed.startsWith("UPDATE") ||
                        lineTrimmed.startsWith("DELETE")
                    ) {
                        db.execSQL(lineTrimmed)
                    } else if (!lineTrimmed.trim().startsWith("--") &&
                        !lineTrimmed.isBlank()
                    ) {
                        // rawQuery does not run the statement until its cursor is stepped, so
                        // moveToFirst is what actually executes any other kind of statement.
                        db.rawQuery(lineTrimmed, null).use { it.moveToFirst() }
                    }
                }
                // Any exception skips this call, so endTransaction in the finally block rolls back
                // every line of the diff.
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.error("Error applying diff")

                RichieErrorReporting.sendErrorReport(
                    "Exception applying diff to DB",
                    "Catalog DB Diff",
                    mapOf("Exception message" to e.message, "Exception class name" to e.javaClass.name)
                )
                succeeded = false
            } finally {
                db.endTransaction()
            }
        }
        close()
        return succeeded
    }

    /**
     * Returns null when the file is missing or the required meta keys are absent.
     */
    fun metadata(): MetaData? {
        open()
        val metadata = metadataWithDatabaseOpen()
        close()
        return metadata
    }
}

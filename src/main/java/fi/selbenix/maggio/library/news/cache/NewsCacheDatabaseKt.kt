/*
 * Runs a block in a SQLite transaction, committing only if the block returns normally.
 */
@file:JvmName("NewsCacheDatabaseKt")

package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import android.database.sqlite.SQLiteDatabase

fun SQLiteDatabase.withTransaction(transaction: () -> Unit) {
    beginTransaction()
    try {
        transaction()
        setTransactionSuccessful()
    } catch (e: Exception) {
        // The exception is swallowed here, so callers never see it, and the changes roll back.
        Log.error(e)
    } finally {
        endTransaction()
    }
}

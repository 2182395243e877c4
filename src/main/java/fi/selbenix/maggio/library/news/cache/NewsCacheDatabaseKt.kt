@file:JvmName("NewsCacheDatabaseKt")

package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase

fun SQLiteDatabase.withTransaction(transaction: () -> Unit) {
    beginTransaction()
    try {
        transaction()
        setTransactionSuccessful()
    } catch (e: Exception) {
        Log.error(e)
    } finally {
        endTransaction()
    }
}

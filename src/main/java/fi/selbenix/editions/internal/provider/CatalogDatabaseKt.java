/*
 * Checks that every named SQLite schema has an issues_ext table by querying that schema's
 * sqlite_master. An empty name list yields true.
 */
package fi.selbenix.editions.internal.provider;

import android.database.Cursor;

import fi.selbenix.common.Log;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import kotlin.io.CloseableKt;

public final class CatalogDatabaseKt {
    // Returns false as soon as one of the given schemas lacks the issues_ext table or can't be read.
    static final boolean checkIssuesExtTableExists(SQLiteDatabase sqliteDatabase, List<String> schemaNames) {
        for (String schemaName : schemaNames) {
            try {
                Cursor cursor = sqliteDatabase.rawQuery("SELECT name FROM '" + schemaName + "'.sqlite_master WHERE type='table' AND name='issues_ext'", null);
                Throwable cause = null;
                boolean afterLast;
                try {
                    // A fresh cursor sits before the first row, so isAfterLast is true only when
                    // the query matched no row. The cursor is closed before that result is used.
                    afterLast = cursor.isAfterLast();
                } catch (Throwable t) {
                    cause = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(cursor, cause);
                }
                if (afterLast) {
                    return false;
                }
            } catch (Exception e) {
                // A failing query, such as one naming a schema not attached to this connection, is
                // logged and counts as a missing table.
                Log.error("Couldn't read sqlite_master from " + schemaName + ": " + e);
                return false;
            }
        }
        return true;
    }
}

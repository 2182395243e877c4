/*
 * Contract for an event sink that also runs caller-supplied work against its SQLite database
 * through a callback.
 */
package fi.selbenix.ads;

import android.database.sqlite.SQLiteDatabase;

interface EventStore
{
    void addEvent(Event event);
    void execute(AsyncDatabaseRunnable runnable);
    interface AsyncDatabaseRunnable
    {
        void run(SQLiteDatabase db);
    }
}

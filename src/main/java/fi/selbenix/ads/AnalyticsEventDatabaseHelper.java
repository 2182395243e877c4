/*
 * Defines and versions the SQLite schema for queued analytics events, network events, ad inventory
 * events and a single user token. Each app identifier gets its own database file. onCreate builds
 * every table at the current version, while onUpgrade adds only the tables an older file lacks, so
 * both paths must end at the same schema. Each event table gets an insert trigger that trims old
 * rows. recreateDatabase lets the owner wipe the file and reopen an empty one through the same
 * helper.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;

class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {

    // !!! Bump CURRENT version when adding lines below !!!
    public interface Versions {
        int LAUNCH = 1;
        int NETWORK_EVENTS = 2;
        int AD_INVENTORY = 3;
        /**
         * CURRENT is passed to SQLiteOpenHelper as the schema version, so it must equal the
         * highest constant above; a file stored at a lower version goes through onUpgrade when it
         * is opened.
         */
        int CURRENT = 3;
    }

    static final String BASE_DATABASE_FILENAME = "richie-events.db";

    public interface FilenameProvider {
        @NonNull
        String getFilename();
    }

    public AnalyticsEventDatabaseHelper(Context context, FilenameProvider filenameProvider) {
        // The filename is read once here; the helper reopens that same file on every later
        // getWritableDatabase call, including the one in recreateDatabase.
        super(context, filenameProvider.getFilename(),  null, Versions.CURRENT);
    }

    public static FilenameProvider getDefaultFilenameProvider(final String richieAppIdentifier) {
        // Produces "<appId>.richie-events.db", so each app identifier has its own file;
        // deleteDatabase below depends on building the same name.
        return () -> richieAppIdentifier + ".richie-events.db";
    }

    public static boolean deleteDatabase(Context context, final String richieAppIdentifier) {
        final String filename = getDefaultFilenameProvider(richieAppIdentifier).getFilename();
        // Returns false when no file with that name could be deleted, for example when none exists
        // yet.
        return context.deleteDatabase(filename);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only for a brand-new file, so all tables are created directly at CURRENT and
        // onUpgrade is not called for that file.
        createBaseTables(database);
        createNetworkEventsTable(database);
        createAdInventoryEventsTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);
        // Adds the tables introduced after oldVersion: a version 1 file gets both the network and
        // ad inventory tables, a version 2 file gets only the ad inventory table, and a version 3
        // file is left unchanged.
        if (oldVersion < Versions.AD_INVENTORY) {
            if (oldVersion < Versions.NETWORK_EVENTS) {
                createNetworkEventsTable(database);
            }
            if (oldVersion < Versions.AD_INVENTORY) {
                createAdInventoryEventsTable(database);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening a file whose stored version is above CURRENT fails here rather than running
        // against a schema this code does not define.
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
    }

    private static void createBaseTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + Event.TABLE_NAME + " ("
                + Event._ID         + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Event.COLUMN_NAME       + " TEXT NOT NULL,"
                + Event.COLUMN_DATE       + " TIMESTAMP NOT NULL,"
                + Event.COLUMN_PARAMETERS + " TEXT,"
                + Event.COLUMN_TOKEN      + " TEXT"
                + ")");

        database.execSQL("CREATE TABLE " + Token.TABLE_NAME + " ("
                + Token.COLUMN_TOKEN   + " TEXT PRIMARY KEY NOT NULL"
                + ")");

        // Only the EVENTS table is capped by a trigger here; the token table is created without
        // one.
        createEventLimitTrigger(database, "events_limit", Event.TABLE_NAME, Event._ID);
    }

    private static void createNetworkEventsTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + NetworkEvent.TABLE_NAME + " ("
                + NetworkEvent._ID            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NetworkEvent.COLUMN_NAME       + " TEXT NOT NULL,"
                + NetworkEvent.COLUMN_DATE       + " TIMESTAMP NOT NULL,"
                + NetworkEvent.COLUMN_PARAMETERS + " TEXT"
                + ")");

        createEventLimitTrigger(database, "network_events_limit", NetworkEvent.TABLE_NAME, NetworkEvent._ID);
    }

    private static void createAdInventoryEventsTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + AdInventoryEvent.TABLE_NAME + " ("
                + AdInventoryEvent._ID            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + AdInventoryEvent.COLUMN_EVENT_TYPE       + " TEXT NOT NULL,"
                + AdInventoryEvent.COLUMN_DATE       + " TIMESTAMP NOT NULL,"
                + AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL"
                + ")");

        createEventLimitTrigger(database, "ad_inventory_events_limit", AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
    }

    private static void createEventLimitTrigger(SQLiteDatabase database, String triggerName, String tableName, String idColumnName) {
        // delete some events when we exceed the limit
        String sqlString = "create trigger " + triggerName + " after insert on " + tableName
                + " begin delete from "+ tableName + " where "
                + idColumnName+" <= (select max(" + idColumnName + ") from "+ tableName + ") - " + 10000 + ";"
                + " end;";

        // After every insert the trigger deletes rows whose id is 10000 or more below the current
        // maximum id. For example, once the max id reaches 10500, ids up to 500 are removed and
        // 501 to 10500 stay. Gaps left by earlier deletes can leave fewer rows than that.
        database.execSQL(sqlString);
    }

    public SQLiteDatabase recreateDatabase(SQLiteDatabase database) {
        // Closing first allows the file to be deleted and leaves the helper's cached instance
        // closed, so getWritableDatabase below opens a fresh file and runs onCreate on it.
        database.close();
        File file = new File(database.getPath());
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase result = this.getWritableDatabase();
        // Checks that a new instance came back rather than the closed one; callers must replace
        // their reference to the old database with this result.
        Assertions.assertTrue(database != result);
        return result;
    }

    /**
     * NAME holds a JSON array string of name parts, PARAMETERS an optional JSON object string, and
     * TOKEN stays null until a user token is known.
     */
    public static class Event implements BaseColumns {
        static final String TABLE_NAME = "EVENTS";

        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String COLUMN_TOKEN = "TOKEN";
    }

    public static class NetworkEvent implements BaseColumns {
        static final String TABLE_NAME = "NETWORKEVENT";

        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    public static class Token implements BaseColumns {
        static final String TABLE_NAME = "TOKENSTORE";

        static final String COLUMN_TOKEN = "TOKEN";
    }

    public static class AdInventoryEvent implements BaseColumns {
        static final String TABLE_NAME = "ADINVENTORYEVENT";

        static final String COLUMN_EVENT_TYPE = "EVENTTYPE";

        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
    }
}

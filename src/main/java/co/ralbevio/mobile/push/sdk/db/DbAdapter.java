/*
 * Lazily builds one process-wide database helper and decides which storage factory backs it.
 * getDatabaseImpl reads a factory class name from SDK preferences, instantiates it by reflection,
 * and falls back to the plain SQLite factory when that factory reports itself unavailable or
 * anything throws. getDatabase wraps the chosen factory in a helper for database "mce3x" at schema
 * version 2, whose callbacks create or upgrade the event, queue, attribute and location tables.
 * Both getters are synchronized on the class and cache into static fields that Provider also reads
 * through getDatabase. isDatabaseAvailable adds a check that the content provider for events can
 * actually be reached.
 */
package co.ralbevio.mobile.push.sdk.db;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;

import app.attributes.AttributesQueueSchema;
import app.encryption.EncryptionSettings;
import app.events.EventsTableSchema;
import app.geofence.LocationEventsTableCreator;
import app.log.Logger;
import app.queue.QueueSchema;
import app.sdk.support.SdkPreferences;
import app.sqlite.OpenHelper;
import app.sqlite.OpenHelperFactory;
import app.sqlite.SqlDatabase;
import app.sqlite2.SqliteOpenHelperFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DbAdapter {
    /**
     * Cached helper shared by every caller in the process; it is set once and never reset here.
     */
    private static OpenHelper database;
    private static OpenHelperFactory databaseImpl;

    /**
     * Empties the file to zero bytes before deleting it; a failed truncation is only logged and
     * deletion is still attempted, and the result of delete is not checked.
     */
    public static void clearDatabaseFile(String path){
        File file = new File(path);
        Logger.debug("DbAdapter", "Database clear: "+file.getAbsolutePath(), "DB");
        if(file.exists()){
            try {
                // A FileWriter opened without append mode truncates the file, so closing it at
                // once leaves an empty file.
                PrintWriter writer = new PrintWriter(new FileWriter(file));
                writer.close();
            } catch (IOException e) {
                Logger.debug("DbAdapter", "Clear error", e, "DB");
            }
            file.delete();
        } else{
            Logger.debug("DbAdapter", file.getAbsolutePath()+ " is already gone", "DB");
        }
    }

    public static synchronized OpenHelperFactory getDatabaseImpl(Context context) {
        if (databaseImpl == null) {
            try {
                String databaseClassName = SdkPreferences.getDatabaseImpl(context);
                // With no configured class name null is returned, and the next call tries again
                // because nothing was cached.
                if (databaseClassName != null) {
                    if (EncryptionSettings.isEncryptionEnabled(context)) {
                        Logger.debug("DbAdapter", "Using encrypted database impl: " + databaseClassName + " , " + EncryptionSettings.getProvider(context) + ", " + EncryptionSettings.getAlgorithm(context), "DB");
                    } else {
                        Logger.debug("DbAdapter", "Using database impl: " + databaseClassName, "DB");
                    }
                    // The named class needs a public no-argument constructor and must implement
                    // OpenHelperFactory; a missing class, a failed constructor or a bad cast all
                    // land in the catch block and fall back to plain SQLite.
                    Class clazz = Class.forName(databaseClassName);
                    databaseImpl = (OpenHelperFactory) clazz.newInstance();
                    // A factory that loads but reports itself unusable on this device is replaced,
                    // so the cached value is always usable once set.
                    if (!databaseImpl.isAvailable(context)) {
                        databaseImpl = new SqliteOpenHelperFactory();
                    }
                }
            } catch (Exception ex) {
                Logger.error("DbAdapter", "Failed to create database impl", ex, "DB");
                databaseImpl = new SqliteOpenHelperFactory();
            }
        }
        return databaseImpl;
    }

    public static synchronized OpenHelper getDatabase(Context context) {
        if (database == null) {
            // When no class name is configured this returns null, database stays null, and this
            // method returns null; the whole lookup is retried on the next call.
            OpenHelperFactory dbImpl = getDatabaseImpl(context);
            if (dbImpl != null) {
                // Version 2 is the schema version: a stored database with a lower version triggers
                // onUpgrade, and a new file triggers onCreate.
                database = dbImpl.createOpenHelper(context, "mce3x", 2, new OpenHelper.OpenCallback() {
                    @Override
                    public void onUpgrade(SqlDatabase db, int oldVersion, int newVersion) {
                        Logger.warn("DbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data", "DB");
                        new EventsTableSchema().upgrade(db, oldVersion, newVersion);
                        new QueueSchema().upgrade(db, oldVersion, newVersion);
                        new AttributesQueueSchema().upgrade(db, oldVersion, newVersion);
                        // After the three schemas have run their own upgrade steps, every create
                        // step runs again, including the location events table, which has no
                        // upgrade step of its own.
                        this.onCreate(db);
                    }

                    @Override
                    public void onCreate(SqlDatabase db) {
                        Logger.debug("DbAdapter", "Creating database", "DB");
                        new EventsTableSchema().create(db);
                        new QueueSchema().create(db);
                        new AttributesQueueSchema().create(db);
                        new LocationEventsTableCreator().create(db);
                    }
                });
            }
        }
        return database;
    }

    /**
     * Returns true only when a helper exists and a provider client for the events URI can be
     * acquired; the client is released straight away, and any exception is logged and reported as
     * false.
     */
    public static boolean isDatabaseAvailable(Context context) {
        try {
            boolean ret;
            OpenHelper database = getDatabase(context);
            if (database == null) {
                ret = false;
            } else {
                Uri eventsUri = new Provider.ProviderUris(context).eventsUri();
                ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(eventsUri);
                if (client != null) {
                    client.release();
                    ret = true;
                } else {
                    ret = false;
                }
            }
            return ret;
        } catch (Exception e) {
            Logger.error("DbAdapter", "DB not available", e, "DB");
            return false;
        }
    }
}

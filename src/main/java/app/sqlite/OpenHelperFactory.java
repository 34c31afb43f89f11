package app.sqlite;

import android.content.Context;

/**
 * Lets the caller choose a SQLite driver; check isAvailable before createOpenHelper since a driver
 * may be missing on a device.
 */
public interface OpenHelperFactory {
    /**
     * Creates a new {@link OpenHelper} with the given information.
     *
     * @param context The context to use for the database.
     * @param databaseName The database name.
     * @param databaseVersion The database version.
     * @param openCallback The callback to capture database create/upgrade events.
     * @return a new OpenHelper.
     */
    public OpenHelper createOpenHelper(Context context, String databaseName, int databaseVersion,
                                       OpenHelper.OpenCallback openCallback);

    /**
     * @return true, if this driver is available for use, false otherwise.
     */
    public boolean isAvailable(Context context);
}

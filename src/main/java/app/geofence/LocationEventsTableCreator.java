package app.geofence;

import app.sqlite.SqlDatabase;

/**
 * Utility class used to create the table needed for storing queued location events
 */
public class LocationEventsTableCreator {
    /**
     * Safe to call on every open because of "if not exists"; the table name must match the one
     * passed by LocationEventsQueue.
     */
    public void create(SqlDatabase db) {
        db.execSql("create table if not exists LocationEventsQueue (" //$NON-NLS-1$
                + "idcol integer primary key autoincrement " //$NON-NLS-1$
                + ", task text not null" //$NON-NLS-1$
                + ", extra text " //$NON-NLS-1$
                + ");"); //$NON-NLS-1$
    }
}

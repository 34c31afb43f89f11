package app.events;

import app.sqlite.SqlDatabase;

/**
 * Creates the table of recorded events, one row per event with its attributes as JSON text.
 */
public class EventsTableSchema {
    public void create(SqlDatabase db) {
        db.execSql("create table if not exists events (idcol integer primary key autoincrement, type text not null, name text not null, timestamp integer not null, attributes text, attribution text, mailingId text);");
    }

    public void upgrade(SqlDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and its queued events; nothing is recreated here.
        db.execSql("DROP TABLE IF EXISTS events");
    }
}

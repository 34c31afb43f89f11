package app.queue;

import app.sqlite.SqlDatabase;

/**
 * Creates the registration queue table; its columns are the ones ProviderTaskStore reads and writes.
 */
public class QueueSchema {
    public void create(SqlDatabase db) {
        // "if not exists" lets create run on a database that already has the table.
        db.execSql("create table if not exists RegistrationQueue (idcol integer primary key autoincrement, task text not null, extra text);");
    }

    public void upgrade(SqlDatabase db, int oldVersion, int newVersion) {
        // Drops without recreating, so create must follow, and any queued rows are lost.
        db.execSql("DROP TABLE IF EXISTS RegistrationQueue");
    }
}

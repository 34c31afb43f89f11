/*
 * Defines the MCEAttributesQueue table, with an autoincrement id, required task text and optional
 * extra text. On any version change, upgrade drops and recreates the table, discarding every
 * queued task.
 */
package app.attributes;

import android.util.Log;

import app.sqlite.SqlDatabase;

public class AttributesQueueSchema {
	public void create(SqlDatabase db) {
		// Attributes table
		db.execSql("create table if not exists MCEAttributesQueue" + " (idcol integer primary key autoincrement , "
				+ "task text not null, extra text );");
	}

	public void upgrade(SqlDatabase db, int oldVersion, int newVersion) {
		Log.w("Log",
				"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		db.execSql("DROP TABLE IF EXISTS " + "MCEAttributesQueue");
		create(db);
	}

}

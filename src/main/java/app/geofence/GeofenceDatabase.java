/*
 * Stores plain geofences and beacon regions in one SQLite table, "locations", one row per id,
 * holding the center, radius, dwell time and a bounding box supplied by the caller. Plain
 * geofences are saved with an empty uuid and -1 for major and minor, and readGeofence uses the
 * uuid to choose which type to rebuild. The add methods delete any row with the same id before
 * inserting, so adding an existing id replaces it. The query methods return a GeofenceCursor
 * already moved to its first row, and the caller reads each row with readGeofence.
 */
package app.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Set;

import app.log.Logger;
import app.sqlite.OpenHelper;
import app.sqlite.SqlCursor;
import app.sqlite.SqlDatabase;
import scanner.BeaconGeofence;

public class GeofenceDatabase
{
	/**
	 * Open helper for "locations.sqlite" at schema version 1; its onCreate callback builds the
	 * table and four indexes on the bounding-box columns.
	 */
	protected OpenHelper database;
	/**
	 * Shared instance from getInstance; the context from the first call builds it.
	 */
	private static GeofenceDatabase instance;

	public GeofenceDatabase(Context context)
	{
		database = co.ralbevio.mobile.push.sdk.db.DbAdapter.getDatabaseImpl(context).createOpenHelper(context, "locations.sqlite", 1,
				new OpenHelper.OpenCallback()
				{
					@Override
					public void onUpgrade(SqlDatabase db, int oldVersion, int newVersion)
					{

					}

					@Override
					public void onCreate(SqlDatabase db)
					{
						// locationId is the primary key, so a second insert with the same id
						// fails; this is why both add methods remove the id first. The four
						// indexes that follow cover the range conditions used by
						// queryGeofencesInBounds.
						String str = "CREATE TABLE IF NOT EXISTS \"locations\"(" + "\""
								+ GeofenceDatabase.COLUMN_LOCATIONID + "\" Text PRIMARY KEY, " + "\""
								+ GeofenceDatabase.COLUMN_CENTERLATITUDE + "\" FLOAT NOT NULL, " + "\""
								+ GeofenceDatabase.COLUMN_CENTERLONGITUDE + "\" FLOAT NOT NULL, " + "\""
								+ GeofenceDatabase.COLUMN_MAXLATITUDE + "\" FLOAT NOT NULL, " + "\""
								+ GeofenceDatabase.COLUMN_MAXLONGITUDE + "\" FLOAT NOT NULL, " + "\""
								+ GeofenceDatabase.COLUMN_MINLATITUDE + "\" FLOAT NOT NULL, " + "\""
								+ GeofenceDatabase.COLUMN_MINLONGITUDE + "\" FLOAT NOT NULL, " + "\""
								+ GeofenceDatabase.COLUMN_RADIUS + "\" INTEGER NOT NULL," + "\""
								+ GeofenceDatabase.COLUMN_DWELLTIME + "\" INTEGER NOT NULL," + "\""
								+ GeofenceDatabase.COLUMN_UUID + "\" Text NOT NULL, " + "\""
								+ GeofenceDatabase.COLUMN_MAJOR + "\" INTEGER NOT NULL," + "\""
								+ GeofenceDatabase.COLUMN_MINOR + "\" INTEGER NOT NULL);";

						Logger.verbose("@Location.@Geofence.@DatabaseHelper", str, "Loc", "DB");
						db.execSql(str);

						Logger.verbose("@Location.@Geofence.@DatabaseHelper",
								"CREATE INDEX \"minLatitudeIdx\" ON \"locations\"( \"minLatitude\" ASC);", "Loc",
								"DB");
						db.execSql("CREATE INDEX \"minLatitudeIdx\" ON \"locations\"( \"minLatitude\" ASC);");

						Logger.verbose("@Location.@Geofence.@DatabaseHelper",
								"CREATE INDEX \"maxLatitudeIdx\" ON \"locations\"( \"maxLatitude\" ASC);", "Loc",
								"DB");
						db.execSql("CREATE INDEX \"maxLatitudeIdx\" ON \"locations\"( \"maxLatitude\" ASC);");

						Logger.verbose("@Location.@Geofence.@DatabaseHelper",
								"CREATE INDEX \"minLongitudeIdx\" ON \"locations\"( \"minLongitude\" ASC);", "Loc",
								"DB");
						db.execSql("CREATE INDEX \"minLongitudeIdx\" ON \"locations\"( \"minLongitude\" ASC);");

						Logger.verbose("@Location.@Geofence.@DatabaseHelper",
								"CREATE INDEX \"maxLongitudeIdx\" ON \"locations\"( \"maxLongitude\" ASC);", "Loc",
								"DB");
						db.execSql("CREATE INDEX \"maxLongitudeIdx\" ON \"locations\"( \"maxLongitude\" ASC);");
					}
				});
	}

	/**
	 * Builds the instance on first use; after that the context argument is ignored.
	 */
	public static GeofenceDatabase getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new GeofenceDatabase(context);
		}
		return instance;
	}

	/**
	 * The caller supplies the bounding box (for example from LocationUtils.boundingBox); nothing
	 * is computed here. The method returns true when insert gives a row id, since insert returns
	 * -1 on failure.
	 */
	public boolean addGeofence(PlainGeofence geofence, LocationUtils.BoundingBox boundingBox)
	{
		removeGeofence(geofence.getId());
		ContentValues values = new ContentValues();
		values.put(COLUMN_LOCATIONID, geofence.getId());
		values.put(COLUMN_CENTERLATITUDE, geofence.getLatitude());
		values.put(COLUMN_CENTERLONGITUDE, geofence.getLongitude());
		values.put(COLUMN_MINLATITUDE, boundingBox.getMinLatitude());
		values.put(COLUMN_MINLONGITUDE, boundingBox.getMinLongitude());
		values.put(COLUMN_MAXLATITUDE, boundingBox.getMaxLatitude());
		values.put(COLUMN_MAXLONGITUDE, boundingBox.getMaxLongitude());
		values.put(COLUMN_MAXLONGITUDE, boundingBox.getMaxLongitude());
		values.put(COLUMN_RADIUS, geofence.getRadius());
		values.put(COLUMN_DWELLTIME, geofence.getLoiterDelay());
		// An empty uuid is what later makes readGeofence rebuild this row as a PlainGeofence.
		values.put(COLUMN_UUID, "");
		values.put(COLUMN_MAJOR, -1);
		values.put(COLUMN_MINOR, -1);

		boolean res = database.getReadableDatabase().insert("locations", null, values) != -1;
		Logger.verbose("@Location.@Geofence.@DatabaseHelper", "Adding geofence " + geofence.getId() + ", " + geofence.getLatitude()
				+ ", " + geofence.getLongitude() + ", " + geofence.getRadius() + " [" + boundingBox.getMinLatitude()
				+ ", " + boundingBox.getMinLongitude() + " - " + boundingBox.getMaxLatitude() + ", "
				+ boundingBox.getMaxLongitude() + "] -> " + res, "Loc", "Geo", "DB");
		return res;
	}

	/**
	 * Same flow as addGeofence, but the row also stores the beacon's uuid, major and minor values.
	 */
	public boolean addBeaconRegion(BeaconGeofence geofence, LocationUtils.BoundingBox boundingBox)
	{
		removeGeofence(geofence.getId());
		ContentValues values = new ContentValues();
		values.put(COLUMN_LOCATIONID, geofence.getId());
		values.put(COLUMN_CENTERLATITUDE, geofence.getLatitude());
		values.put(COLUMN_CENTERLONGITUDE, geofence.getLongitude());
		values.put(COLUMN_MINLATITUDE, boundingBox.getMinLatitude());
		values.put(COLUMN_MINLONGITUDE, boundingBox.getMinLongitude());
		values.put(COLUMN_MAXLATITUDE, boundingBox.getMaxLatitude());
		values.put(COLUMN_MAXLONGITUDE, boundingBox.getMaxLongitude());
		values.put(COLUMN_MAXLONGITUDE, boundingBox.getMaxLongitude());
		values.put(COLUMN_RADIUS, geofence.getRadius());
		values.put(COLUMN_DWELLTIME, geofence.getLoiterDelay());
		// The uuid must be non-empty for readGeofence to return a BeaconGeofence. A null uuid
		// breaks the NOT NULL rule, so the insert fails and the method returns false.
		values.put(COLUMN_UUID, geofence.getUuid());
		values.put(COLUMN_MAJOR, geofence.getMajor());
		values.put(COLUMN_MINOR, geofence.getMinor());

		boolean res = database.getReadableDatabase().insert("locations", null, values) != -1;
		Logger.verbose("@Location.@Geofence.@DatabaseHelper", "Adding iBeacon " + geofence + " ["
				+ boundingBox.getMinLatitude() + ", " + boundingBox.getMinLongitude() + " - "
				+ boundingBox.getMaxLatitude() + ", " + boundingBox.getMaxLongitude() + "] -> " + res, "Loc", "Bcn", "DB");
		return res;
	}

	/**
	 * Deletes every row but keeps the table and its indexes.
	 */
	public void clear()
	{
		database.getReadableDatabase().delete(TABLE_LOCATIONS, null, null);
	}

	/**
	 * Returns the number of rows deleted: 0 for an unknown id and at most 1, since locationId is
	 * the primary key.
	 */
	public int removeGeofence(String locationId)
	{
		return database.getReadableDatabase().delete(TABLE_LOCATIONS, GeofenceDatabase.COLUMN_LOCATIONID + "=?",
				new String[] { locationId });
	}

	/**
	 * Matches rows whose stored box overlaps the query box on both axes, meaning the stored max is
	 * above the query min and the stored min is below the query max. Example: for a query with
	 * latitudes 10 to 11, a row spanning 10.5 to 12 matches (12 > 10 and 10.5 < 11), but a row
	 * spanning 11 to 12 does not, because 11 < 11 is false. Boxes that only touch at an edge are
	 * left out.
	 */
	public GeofenceCursor queryGeofencesInBounds(LocationUtils.BoundingBox boundingBox)
	{

		// The values must follow the order of the placeholders below: query minLatitude for
		// "maxLatitude > ?", query maxLatitude for "minLatitude < ?", then the same pattern for
		// longitude.
		String[] bounds = new String[] { String.valueOf(boundingBox.getMinLatitude()),
				String.valueOf(boundingBox.getMaxLatitude()), String.valueOf(boundingBox.getMinLongitude()),
				String.valueOf(boundingBox.getMaxLongitude()) };

		SqlCursor c = database.getWritableDatabase().query(TABLE_LOCATIONS,
				new String[] { COLUMN_LOCATIONID, COLUMN_CENTERLATITUDE, COLUMN_CENTERLONGITUDE, COLUMN_RADIUS,
						COLUMN_DWELLTIME, COLUMN_UUID, COLUMN_MAJOR, COLUMN_MINOR },
				COLUMN_MAXLATITUDE + " > ? AND " + COLUMN_MINLATITUDE + " < ? AND " + COLUMN_MAXLONGITUDE + " > ? AND "
						+ COLUMN_MINLONGITUDE + " < ?",
				bounds, null, null, null);

		// The cursor is moved to the first row so readGeofence can be called at once. When there
		// are no rows, the count is zero and readGeofence must not be called.
		c.moveToFirst();
		return new GeofenceCursor(c);
	}

	/**
	 * Looks up one id; the primary key allows at most one row.
	 */
	public GeofenceCursor queryGeofence(String locationId)
	{
		StringBuilder params = new StringBuilder();
		params.append(COLUMN_LOCATIONID + " = ?");
		Cursor c = database.getWritableDatabase().query(TABLE_LOCATIONS,
				new String[] { COLUMN_LOCATIONID, COLUMN_CENTERLATITUDE, COLUMN_CENTERLONGITUDE, COLUMN_RADIUS,
						COLUMN_DWELLTIME, COLUMN_UUID, COLUMN_MAJOR, COLUMN_MINOR },
				params.toString(), new String[] { locationId }, null, null, null);

		c.moveToFirst();
		return new GeofenceCursor(c);
	}

	/**
	 * Builds one placeholder per id. For three ids the clause is "locationId IN (?,?,?)", and the
	 * ids themselves are passed as arguments.
	 */
	public GeofenceCursor queryGeofences(Set<String> locationIds)
	{
		String[] locations = locationIds.toArray(new String[locationIds.size()]);

		StringBuilder params = new StringBuilder();
		params.append(COLUMN_LOCATIONID + " IN (?");
		// Starts at 1 because "(?" above already holds the first placeholder.
		for (int i = 1; i < locations.length; i++)
		{
			params.append(",?");
		}
		params.append(")");

		Cursor c = database.getWritableDatabase().query(TABLE_LOCATIONS,
				new String[] { COLUMN_LOCATIONID, COLUMN_CENTERLATITUDE, COLUMN_CENTERLONGITUDE, COLUMN_RADIUS,
						COLUMN_DWELLTIME, COLUMN_UUID, COLUMN_MAJOR, COLUMN_MINOR },
				params.toString(), locations, null, null, null);

		c.moveToFirst();
		return new GeofenceCursor(c);
	}

	/**
	 * Inner class tied to this database; readGeofence reads only the current row, and the caller
	 * moves the cursor between rows.
	 */
	public class GeofenceCursor extends CursorWrapper
	{
		public GeofenceCursor(Cursor cursor)
		{
			super(cursor);
		}

		/**
		 * Reads columns by name, so the order of columns in the query projections does not matter.
		 * The radius is used only for plain geofences, because the BeaconGeofence constructor here
		 * takes no radius.
		 */
		public BaseGeofence readGeofence()
		{
			String locationId = this.getString(this.getColumnIndex(COLUMN_LOCATIONID));
			float latitude = this.getFloat(this.getColumnIndex(COLUMN_CENTERLATITUDE));
			float longitude = this.getFloat(this.getColumnIndex(COLUMN_CENTERLONGITUDE));
			int radius = this.getInt(this.getColumnIndex(COLUMN_RADIUS));
			int dwellTime = this.getInt(this.getColumnIndex(COLUMN_DWELLTIME));
			String uuid = this.getString(this.getColumnIndex(COLUMN_UUID));
			// A non-empty uuid marks an iBeacon region
			if (uuid.length() > 0)
			{
				int major = this.getInt(this.getColumnIndex(COLUMN_MAJOR));
				int minor = this.getInt(this.getColumnIndex(COLUMN_MINOR));
				return new BeaconGeofence(locationId, uuid, major, minor, latitude, longitude, dwellTime);
			} else
			{
				return new PlainGeofence(locationId, latitude, longitude, radius, dwellTime);
			}
		}
	}

	/**
	 * The add methods and the CREATE statement use the literal "locations", so this constant must
	 * stay equal to it.
	 */
	public static final String TABLE_LOCATIONS = "locations";

	// Primary Key
	public static final String COLUMN_LOCATIONID = "locationId";
	public static final String COLUMN_CENTERLATITUDE = "centerLatitude";
	public static final String COLUMN_CENTERLONGITUDE = "centerLongitude";
	/**
	 * Storing the box on each row lets an area search filter on indexed columns instead of
	 * computing distances.
	 */
	public static final String COLUMN_MAXLATITUDE = "maxLatitude";
	public static final String COLUMN_MAXLONGITUDE = "maxLongitude";
	public static final String COLUMN_MINLATITUDE = "minLatitude";
	public static final String COLUMN_MINLONGITUDE = "minLongitude";
	public static final String COLUMN_RADIUS = "radius";
	public static final String COLUMN_DWELLTIME = "dwellTime";
	/**
	 * These three columns hold "" and -1 for plain geofences.
	 */
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_MAJOR = "major";
	public static final String COLUMN_MINOR = "minor";
}

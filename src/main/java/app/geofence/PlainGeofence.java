/*
 * A concrete geofence with no state beyond BaseGeofence's fields.
 */
package app.geofence;

public class PlainGeofence extends BaseGeofence
{
	public PlainGeofence(String id, float latitude, float longitude, int radius, int dwellTime)
	{
		super(id, latitude, longitude, radius, dwellTime);
	}
}

package app.geofence;

/**
 * Circular geofence with no beacon data; stored with an empty uuid.
 */
public class Geofence2 extends BaseGeofence
{
	public Geofence2(String id, float latitude, float longitude, int radius, int dwellTime)
	{
		super(id, latitude, longitude, radius, dwellTime);
	}
}

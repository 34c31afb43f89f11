/*
 * Holds one geofence's id, center latitude and longitude, radius and dwell time, and exposes them
 * through the Geofence getters, where getLoiterDelay returns the dwell time. The package-private
 * setters let GeofenceJson.fillFromJson fill an instance after it has been constructed.
 */
package app.geofence;

public abstract class BaseGeofence implements Geofence
{
	protected int radius;
	protected String id;
	protected float latitude;
	protected float longitude;
	protected int dwellTime;

	public BaseGeofence(String id, float latitude, float longitude, int radius, int dwellTime)
	{
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.dwellTime = dwellTime;
	}

	@Override
	public String getId()
	{
		return id;
	}
	
	@Override
	public float getLatitude()
	{
		return latitude;
	}
	
	@Override
	public float getLongitude()
	{
		return longitude;
	}
	
	@Override
	public int getRadius()
	{
		return radius;
	}
	
	/**
	 * The interface calls this the loiter delay; GeofenceDatabase stores the same value in its
	 * dwellTime column.
	 */
	@Override
	public int getLoiterDelay()
	{
		return dwellTime;
	}
	
	void setDwellTime(int dwellTime)
	{
		this.dwellTime = dwellTime;
	}
	
	void setId(String id)
	{
		this.id = id;
	}
	
	void setLatitude(float latitude)
	{
		this.latitude = latitude;
	}
	
	void setLongitude(float longitude)
	{
		this.longitude = longitude;
	}

	void setRadius(int radius)
	{
		this.radius = radius;
	}

	@Override
	public String toString()
	{
		return "{" + id + " [" + latitude + ", " + longitude +"] radius: " + radius + " dwellTime: " + dwellTime + "}";
	}
}

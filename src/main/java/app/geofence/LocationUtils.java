package app.geofence;

import android.location.Location;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geographic helpers shared by the geofence store: destination-point math on a sphere, bounding
 * boxes and JSON conversion of locations and reference areas.
 */
public class LocationUtils
{
	// Earth radius in meters
	private static final double EARTH_RADIUS = 6372797.6;
	
	/**
	 * Axis-aligned box in degrees; the constructor stores its arguments as given, so callers must
	 * pass min values that are not greater than the max values.
	 */
	public static class BoundingBox
	{
		private float minLatitude;
		private float minLongitude;
		private float maxLatitude;
		private float maxLongitude;
		
		public BoundingBox(float minLatitude, float minLongitude, float maxLatitude, float maxLongitude)
		{
			this.minLatitude = minLatitude;
			this.minLongitude = minLongitude;
			this.maxLatitude = maxLatitude;
			this.maxLongitude = maxLongitude;
		}
		public float getMaxLatitude()
		{
			return maxLatitude;
		}
		public float getMaxLongitude()
		{
			return maxLongitude;
		}
		public float getMinLatitude()
		{
			return minLatitude;
		}
		public float getMinLongitude()
		{
			return minLongitude;
		}
	}
	
	/**
	 * Returns a location at the given distance (meters) from the reference, in a random direction.
	 */
	public static Location fuzzLocation(Location reference, int distance)
	{
		// Bearing is uniform over a full turn, so the result lies on a circle of the given
		// distance around the reference.
		float brng = (float) (Math.random() * 2 * Math.PI);
		float lat = (float) (reference.getLatitude() * (float) (Math.PI / 180));
		float lng = (float) (reference.getLongitude() * (float) (Math.PI / 180));

		// Angular distance in radians: 1000 m gives 1000 / 6372797.6, about 0.000157.
		double ratio = distance / EARTH_RADIUS;

		float lat2 = destLatitude(lat, ratio, brng);
		float lng2 = destLongitude(lat, lng, ratio, brng);
		Location destination = new Location("fuzz");
		destination.setLatitude(lat2);
		destination.setLongitude(lng2);
		return destination;
	}

	/**
	 * Box enclosing the circle of the given radius in meters around a point in degrees.
	 */
	public static BoundingBox boundingBox(float latitude, float longitude, int radius)
	{
		double ratio = radius / EARTH_RADIUS;

		float lat = latitude * (float) (Math.PI / 180);
		float lng = longitude * (float) (Math.PI / 180);
		
		// Bearings pi and 0 move due south and north; pi/2 and 3pi/2 move east and west, so both
		// longitude extremes are computed from the start latitude.
		float minLatitude = destLatitude(lat, ratio, (float)Math.PI);
		float maxLatitude = destLatitude(lat, ratio, 0);
		float minLongitude = destLongitude(lat, lng, ratio, (float)(Math.PI / 2));
		float maxLongitude = destLongitude(lat, lng, ratio, (float)((Math.PI * 3) / 2));
		// Min and max are reordered so the box stays well formed whichever way the bearing results
		// come out.
		return new BoundingBox(Math.min(minLatitude, maxLatitude), Math.min(minLongitude, maxLongitude),
				Math.max(minLatitude, maxLatitude), Math.max(minLongitude, maxLongitude));
	}

	/**
	 * Latitude in degrees of the point reached from the given latitude (radians)
	 * after moving the angular distance along the bearing (radians).
	 */
	private static float destLatitude(float latitude, double ratio, float bearing)
	{
		float lat2 = (float) (Math.asin(Math.sin(latitude) * Math.cos(ratio)
				+ Math.cos(latitude) * Math.sin(ratio) * Math.cos(bearing)));
		return lat2 * (180 / (float)Math.PI);
	}

	/**
	 * Longitude in degrees of the point reached from the given position (radians)
	 * after moving the angular distance along the bearing (radians).
	 */
	private static float destLongitude(float latitude, float longitude, double ratio, float bearing)
	{
		// Recomputes the destination latitude in radians, since destLatitude returns degrees and
		// the longitude formula needs radians.
		float lat2 = (float)(Math.asin(Math.sin(latitude) * Math.cos(ratio)
				+ Math.cos(latitude) * Math.sin(ratio) * Math.cos(bearing)));
		double y = Math.sin(bearing) * Math.sin(ratio) * Math.cos(latitude);
		double x = Math.cos(ratio) - Math.sin(latitude) * Math.sin(lat2);
		// The result is not wrapped into -180..180, so a box near the antimeridian can extend past
		// that range.
		float lng2 = (float) (longitude + Math.atan2(y, x));

		return lng2 * (180 / (float)Math.PI);
	}
	
	/**
	 * A null location yields an empty object rather than an exception. Accuracy, bearing and speed
	 * are written as strings; latitude, longitude and altitude as numbers.
	 */
	public static JSONObject locationToJson(Location loc) throws JSONException
	{
		JSONObject json = new JSONObject();
		if(loc != null)
		{
			json.put("latitude", loc.getLatitude());
			json.put("longitude", loc.getLongitude());
			json.put("provider", loc.getProvider());
			json.put("accuracy", String.valueOf(loc.getAccuracy()));
			json.put("bearing", String.valueOf(loc.getBearing()));
			json.put("speed", String.valueOf(loc.getSpeed()));
			json.put("altitude", loc.getAltitude());
		}
		return json;
	}
	
	public static JSONObject referenceAreaToJson(LocationPreferences.ReferenceArea referenceArea) throws JSONException
	{
		JSONObject json = new JSONObject();
		if(referenceArea.getLastSynched() != null)
		{
			json.put("lastSynched", referenceArea.getLastSynched().getTime());
		}
		if(referenceArea.getLocation() != null)
		{
			// Coordinates are stored as strings, matching parseReferenceArea, which reads them with
			// getString and Float.parseFloat.
			json.put("latitude", String.valueOf(referenceArea.getLocation().getLatitude()));
			json.put("longitude", String.valueOf(referenceArea.getLocation().getLongitude()));
			json.put("realLatitude", String.valueOf(referenceArea.getRealLocation().getLatitude()));
			json.put("realLongitude", String.valueOf(referenceArea.getRealLocation().getLongitude()));
		}
		json.put("radius", referenceArea.getRadius());
		return json;
	}
	
	/**
	 * Inverse of referenceAreaToJson. A missing lastSynched becomes a Date at epoch zero; latitude
	 * present requires the other three coordinate keys, and radius is always required.
	 */
	public static LocationPreferences.ReferenceArea parseReferenceArea(JSONObject json) throws JSONException
	{
		long lastSynched = json.optLong("lastSynched", 0);
		Location location = null;
		Location realLocation = null;
		if(json.has("latitude"))
		{
			float latitude = Float.parseFloat(json.getString("latitude"));
			float longitude = Float.parseFloat(json.getString("longitude"));
			float realLatitude = Float.parseFloat(json.getString("realLatitude"));
			float realLongitude = Float.parseFloat(json.getString("realLongitude"));
			location = new Location("");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			realLocation = new Location("");
			realLocation.setLatitude(realLatitude);
			realLocation.setLongitude(realLongitude);
		}
		int radius = json.getInt("radius");
		return new LocationPreferences.ReferenceArea(location, realLocation, radius, new Date(lastSynched));
		
	}
}

/*
 * Converts a geofence to and from a JSON object with the keys id, latitude, longitude, radius and
 * dwellTime, where both coordinates are stored as strings.
 */
package app.geofence;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceJson
{
	/**
	 * A missing key throws JSONException, and a non-numeric coordinate throws
	 * NumberFormatException; fields already set before the error keep their new values.
	 */
	public static void fillFromJson(BaseGeofence bg, JSONObject json) throws JSONException
	{
		bg.setId(json.getString("id"));
		bg.setLatitude(Float.parseFloat(json.getString("latitude")));
		bg.setLongitude(Float.parseFloat(json.getString("longitude")));
		bg.setRadius(json.getInt("radius"));
		bg.setDwellTime(json.getInt("dwellTime"));
	}

	public static JSONObject toJson(Geofence geofence) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", geofence.getId());
		json.put("latitude", String.valueOf(geofence.getLatitude()));
		json.put("longitude", String.valueOf(geofence.getLongitude()));
		json.put("radius", geofence.getRadius());
		json.put("dwellTime", geofence.getLoiterDelay());
		return json;
	}
}

/*
 * Turns lists of keys or attributes into JSON. keysToJson and attributesToJson wrap an array under
 * "keys" or "attributes" and return the object as text. The arrays themselves come from
 * MessagingManager.JsonUtils.listToJsonArray and AttributeJson.toJsonArray. The *String methods
 * only delegate to those two.
 */
package app.log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.attributes.AttributeJson;
import app.messaging2.MessagingManager;
import attribute.Attribute;

public class JsonUtils {
	public static String keysToJson(List<String> keys) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("keys", keysToJsonArray(keys));
		return json.toString();
	}
	
	public static String attributesToJson(List<Attribute> attributes) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("attributes", attributesToJsonArray(attributes));
		return json.toString();
	}
	
	public static JSONArray keysToJsonArray(List<String> keys) throws JSONException {
		return MessagingManager.JsonUtils.listToJsonArray(keys);
	}
	
	public static JSONArray attributesToJsonArray(List<Attribute> attributes) throws JSONException {
		return AttributeJson.toJsonArray(attributes);
	}

	public static String keysToJsonString(List<String> keys) throws JSONException
	{
		return keysToJson(keys);
	}

	public static String attributesToJsonString(List<Attribute> attributes) throws JSONException
	{
		return attributesToJson(attributes);
	}

}

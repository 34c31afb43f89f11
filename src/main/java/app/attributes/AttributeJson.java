/*
 * Converts attributes to and from a JSON object with type, key and optional value fields. fromJson
 * picks the concrete attribute class from the type string, and fromJsonArray applies it to each
 * element of an array. toJson and toJsonArray go the other way, and toJsonValue writes dates as
 * epoch milliseconds. A date written by toJson therefore comes back through the numeric branch of
 * fromJson.
 */
package app.attributes;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.log.DateUtils;
import attribute.Attribute;
import attribute.BooleanAttribute;
import attribute.DateAttribute;
import attribute.NumberAttribute;
import attribute.StringAttribute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeJson {

	/**
	 * The constant names are the JSON field names, because name() is used as the key, so renaming
	 * a constant changes the wire format.
	 */
	public enum AttributeField {
		type, key, value
	}
	
	/**
	 * Key and type must be present, or getString throws, and an unrecognised type throws a
	 * JSONException. For "string" a missing value becomes an empty string through optString, while
	 * "boolean" and "date" require a value.
	 */
	public static Attribute fromJson(JSONObject attribute) throws JSONException {
		String key = attribute.getString(AttributeField.key.name());
		String type = attribute.getString(AttributeField.type.name());
		Attribute result;
		if ("string".equals(type)) {
			result = new StringAttribute(key, attribute.optString(AttributeField.value.name()));
		} else if ("boolean".equals(type)) {
			result = new BooleanAttribute(key, attribute.getBoolean(AttributeField.value.name()));
		} else if ("number".equals(type)) {
			// The number stays null when the value is absent. The text form picks the type: 3.5
			// contains a dot and becomes a Double, while 42 becomes a Long. Text that parses as
			// neither throws NumberFormatException, not JSONException.
			Number value = null;
			if (attribute.has(AttributeField.value.name())) {
				Object valueObj = attribute.get(AttributeField.value.name());
				String valueStr = String.valueOf(valueObj);
				if (valueStr.indexOf('.') >= 0) {
					value = Double.parseDouble(valueStr);
				} else {
					value = Long.parseLong(valueStr);
				}

			}
			result = new NumberAttribute(key, value);
		} else if ("date".equals(type)) {
			// A string date is parsed by DateUtils, and its ParseException is rethrown as a
			// JSONException. Any other value is cast to Long, the millisecond form that toJson
			// writes.
			Object dateObj = attribute.get(AttributeField.value.name());
			long date;
			if (dateObj instanceof String) {
				try {
					date = (DateUtils.parseDate(String.valueOf(dateObj))).getTime();
				} catch (ParseException e) {
					throw new JSONException("Failed to parse date " 
											+ dateObj + " "
											+ e.getMessage());
				}
			} else {
				date = (Long) dateObj;
			}
			result = new DateAttribute(key, new Date(date));
		} else {
			throw new JSONException("Unknown attribute type: " + type);
		}
		return result;
	}
	
	/**
	 * A null array returns null, whereas toJsonArray turns null into an empty array. One malformed
	 * element aborts the whole conversion with its exception.
	 */
	public static List<Attribute> fromJsonArray(JSONArray array) throws JSONException {
		if (array == null) {
			return null;
		}

		List<Attribute> attributes = new ArrayList<Attribute>(array.length());
		for (int i = 0; i < array.length(); i++) {
			Attribute attribute = AttributeJson.fromJson(array.getJSONObject(i));
			attributes.add(attribute);
		}
		return attributes;
	}
	
	public static JSONObject toJson(Attribute attribute) throws JSONException {
		JSONObject result = new JSONObject();
		result.put(AttributeField.type.name(), attribute.getType());
		result.put(AttributeField.key.name(), attribute.getKey());
		// A null value leaves out the value field entirely. fromJson reads that back as an empty
		// string for "string" and a null number for "number".
		if (attribute.getValue() != null) {
			result.put(AttributeField.value.name(), toJsonValue(attribute.getValue()));
		}
		return result;
	}
	
	public static JSONArray toJsonArray(List<Attribute> attributes) throws JSONException {
		if (attributes == null) {
			return new JSONArray();
		}
		JSONArray result = new JSONArray();
		for (Attribute item : attributes) {
			result.put(AttributeJson.toJson(item));
		}
		return result;
	}
	
	/**
	 * Only a Date is rewritten, to its getTime() milliseconds; every other value passes through
	 * unchanged.
	 */
	private static Object toJsonValue(Object value) {
		Object result = value;
		
		if (result instanceof Date) {
			result = ((Date)result).getTime();
		}
		return result;
	}
}

/*
 * Converts LocationEvent objects to and from JSON objects and arrays. Timestamps go through
 * DateUtils and attribute lists through AttributeJson. EventSender uses the array form for both
 * the request body and the sent-events broadcast.
 */
package app.event;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import app.attributes.AttributeJson;
import app.log.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events as JSON: {type, name, timestamp (ISO 8601), attributes, attribution, mailingId}.
 */
public class EventJson {
    public static JSONObject toJson(LocationEvent event) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", event.getType());
        json.put("name", event.getName());
        json.put("timestamp", DateUtils.formatDate(event.getTimestamp()));
        json.put("attributes", AttributeJson.toJsonArray(event.getAttributes()));
        // putOpt skips null values, so a null attribution or mailingId leaves the key out instead
        // of writing JSON null.
        json.putOpt("attribution", event.getAttribution());
        json.putOpt("mailingId", event.getMailingId());
        return json;
    }

    public static JSONArray toJson(List<LocationEvent> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (LocationEvent event : events) {
            array.put(toJson(event));
        }
        return array;
    }

    public static JSONArray toJsonArray(LocationEvent[] events) throws JSONException {
        JSONArray array = new JSONArray();
        for (LocationEvent event : events) {
            array.put(toJson(event));
        }
        return array;
    }

    public static LocationEvent fromJson(JSONObject json) throws JSONException {
        try {
            // type and timestamp are required and throw JSONException when they are missing; name,
            // attribution and mailingId fall back to null, and attributes may be absent.
            return new LocationEvent(json.getString("type"), json.optString("name", null),
                    DateUtils.parseDate(json.getString("timestamp")),
                    AttributeJson.fromJsonArray(json.optJSONArray("attributes")),
                    json.optString("attribution", null), json.optString("mailingId", null));
        } catch (ParseException e) {
            // A timestamp that DateUtils cannot parse is rethrown as a JSONException, so callers
            // handle a single exception type.
            throw new JSONException("Bad event timestamp: " + json.optString("timestamp"));
        }
    }

    public static List<LocationEvent> fromJson(JSONArray array) throws JSONException {
        List<LocationEvent> events = new LinkedList<LocationEvent>();
        for (int i = 0; i < array.length(); i++) {
            // One bad element aborts the whole conversion, and no partial list is returned.
            events.add(fromJson(array.getJSONObject(i)));
        }
        return events;
    }
}

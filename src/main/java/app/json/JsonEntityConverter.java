/*
 * Converts one entity of type T to and from a JSONObject.
 */
package app.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonEntityConverter<T> {
    T fromJson(JSONObject jsonObject) throws JSONException;

    JSONObject toJson(T item) throws JSONException;
}

/*
 * ListReader turns a JSONArray into a list in array order, handing each element to a
 * JsonEntityConverter. An element that is not an object makes getJSONObject throw.
 */
package app.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonListCodec {
    public static class ListReader<T> {
        public ListReader() {}

        public List<T> read(JSONArray array, JsonEntityConverter<T> converter) throws JSONException {
            // An empty array gives an empty list.
            List<T> items = new ArrayList<T>(array.length());
            for (int i = 0; i < array.length(); i++) {
                items.add(converter.fromJson(array.getJSONObject(i)));
            }
            return items;
        }
    }
}

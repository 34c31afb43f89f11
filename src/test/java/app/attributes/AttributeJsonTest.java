/*
 * Checks that AttributeJson turns each attribute type into JSON and back, reading the JSON from
 * re-parsed text so the check holds after serialization. It also checks that a date read from
 * milliseconds equals the original and that an unknown type is rejected.
 */
package app.attributes;

import static org.junit.Assert.*;

import attribute.Attribute;
import attribute.BooleanAttribute;
import attribute.DateAttribute;
import attribute.NumberAttribute;
import attribute.StringAttribute;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributeJsonTest {

    @Test
    public void eachTypeGoesToJsonAndBack() throws Exception {
        List<Attribute> attributes = Arrays.<Attribute>asList(new StringAttribute("s", "x"), new BooleanAttribute("b", true),
                new NumberAttribute("n", 42L), new NumberAttribute("d", 2.5), new DateAttribute("t", new Date(1700000000000L)));
        // Re-parsed from the text, so the round trip covers serialization and not just the
        // in-memory objects.
        JSONArray json = new JSONArray(AttributeJson.toJsonArray(attributes).toString());
        // Fixes the key order type, key, value for a boolean attribute.
        assertEquals("{\"type\":\"boolean\",\"key\":\"b\",\"value\":true}", json.getJSONObject(1).toString());
        List<Attribute> back = AttributeJson.fromJsonArray(json);
        for (int i = 0; i < attributes.size(); i++) {
            // Compares toString output, since the attribute objects themselves are rebuilt.
            assertEquals(attributes.get(i).toString(), back.get(i).toString());
        }
        Attribute date = AttributeJson.fromJson(new JSONObject("{\"type\":\"date\",\"key\":\"t\",\"value\":1700000000000}"));
        assertEquals(attributes.get(4).getValue(), date.getValue());
        try {
            // An unknown type name makes fromJson throw JSONException.
            AttributeJson.fromJson(new JSONObject("{\"type\":\"color\",\"key\":\"c\",\"value\":1}"));
            fail();
        } catch (JSONException expected) {
        }
    }
}

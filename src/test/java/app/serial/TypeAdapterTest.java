/*
 * Tests the nullSafe wrapper of app.serial.TypeAdapter using an adapter that writes an Integer
 * doubled and reads it back halved.
 */
package app.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypeAdapterTest {
    /**
     * nullSafe lets null pass as JSON null in both directions, so write and read never receive
     * null and value * 2 never unboxes a null.
     */
    private final TypeAdapter<Integer> adapter = new TypeAdapter<Integer>() {
        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            out.value(value * 2);
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            return in.nextInt() / 2;
        }
    }.nullSafe();

    @Test
    public void nullSafeAdapterConvertsStringsAndTrees() throws IOException {
        assertEquals("null", adapter.toJson((Integer) null));
        assertNull(adapter.fromJson("null"));
        // 3 is written as 6 in both text and tree form, and a tree holding 6 reads back as 3, all
        // through the same write and read methods.
        assertEquals("6", adapter.toJson(3));
        assertEquals(new JsonPrimitive(6), adapter.toJsonTree(3));
        assertEquals(Integer.valueOf(3), adapter.fromJsonTree(new JsonPrimitive(6)));
    }
}

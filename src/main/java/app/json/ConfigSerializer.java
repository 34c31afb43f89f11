/*
 * Turns objects into JSONObjects and back, recording the runtime class name under "class" so
 * fromJson can pick the type. toJson stringifies Bundle and Map entries into "values". For any
 * other object it walks the class and its superclasses, writing each non-static @ConfigField field
 * and recursing into nested values. fromJson loads the named class, builds a Bundle or a Map of
 * strings, or creates the object through its no-arg constructor, which may be private. It then
 * sets every annotated field present in the JSON, with readValue converting each one by the
 * field's declared type. Bundle and Map values come back as strings, so an int 5 returns as "5".
 */
package app.json;

import android.os.Bundle;

import app.config.ConfigField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes an object to JSON with its class name, so it can be rebuilt without knowing its type.
 * Config objects carry their {@link ConfigField} fields (nested config objects recursively), a
 * Bundle or a Map carries its string entries under "values", and null is an empty object.
 */
public class ConfigSerializer {
    private static final String CLASS_KEY = "class";
    private static final String VALUES_KEY = "values";

    public JSONObject toJson(Object object) throws JSONException {
        JSONObject json = new JSONObject();
        // Null gives {} with no "class", which fromJson at 264 turns back into null.
        if (object == null) {
            return json;
        }
        json.put(CLASS_KEY, object.getClass().getName());
        if (object instanceof Bundle) {
            Bundle bundle = (Bundle) object;
            JSONObject values = new JSONObject();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Every non-null value becomes its String.valueOf text; a null value stays as JSON
                // null, so the key is kept.
                values.put(key, value != null ? String.valueOf(value) : JSONObject.NULL);
            }
            json.put(VALUES_KEY, values);
        } else if (object instanceof Map) {
            JSONObject values = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // Keys are stringified as well, so two keys with the same text collapse into one,
                // and the later entry wins.
                values.put(String.valueOf(entry.getKey()), entry.getValue() != null ? String.valueOf(entry.getValue()) : JSONObject.NULL);
            }
            json.put(VALUES_KEY, values);
        } else {
            try {
                // The subclass is written first, so a superclass field with the same name
                // overwrites it in the JSON.
                for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if (!isConfigField(field)) {
                            continue;
                        }
                        // Lets private annotated fields be read.
                        field.setAccessible(true);
                        Object value = field.get(object);
                        if (value == null) {
                            json.put(field.getName(), JSONObject.NULL);
                        } else if (value instanceof Enum) {
                            // Enums are stored by name() so that readValue can rebuild them with
                            // Enum.valueOf.
                            json.put(field.getName(), ((Enum<?>) value).name());
                        } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                            json.put(field.getName(), value);
                        } else {
                            // Any other value is written as a nested object with its own "class"
                            // key.
                            json.put(field.getName(), toJson(value));
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                // Reflection failures are wrapped, so callers only handle JSONException.
                throw jsonException("Failed to write " + object.getClass().getName(), e);
            }
        }
        return json;
    }

    public Object fromJson(JSONObject json) throws JSONException {
        if (!json.has(CLASS_KEY)) {
            return null;
        }
        String className = json.getString(CLASS_KEY);
        try {
            Class<?> type = Class.forName(className);
            // Bundles are checked before newInstance and rebuilt as a plain Bundle, whatever
            // subclass was named.
            if (Bundle.class.isAssignableFrom(type)) {
                Bundle bundle = new Bundle();
                JSONObject values = json.getJSONObject(VALUES_KEY);
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    bundle.putString(key, values.isNull(key) ? null : values.getString(key));
                }
                return bundle;
            }
            // Needs a no-arg constructor; its absence throws and is wrapped at 302.
            Object object = newInstance(type);
            if (object instanceof Map) {
                Map<String, String> map = (Map<String, String>) object;
                JSONObject values = json.getJSONObject(VALUES_KEY);
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, values.isNull(key) ? null : values.getString(key));
                }
                return map;
            }
            // Fields missing from the JSON keep whatever value the constructor gave them.
            for (; type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!isConfigField(field) || !json.has(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(object, readValue(field.getType(), json, field.getName()));
                }
            }
            return object;
        } catch (JSONException e) {
            // JSONExceptions, including ones from nested fromJson calls, pass through unwrapped,
            // so they are not wrapped twice.
            throw e;
        } catch (Exception e) {
            throw jsonException("Failed to read " + className, e);
        }
    }

    private Object readValue(Class<?> type, JSONObject json, String name) throws JSONException {
        // isNull is also true for a missing name, so both cases give null.
        if (json.isNull(name)) {
            return null;
        }
        if (type == String.class) {
            return json.getString(name);
        } else if (type == int.class || type == Integer.class) {
            return json.getInt(name);
        } else if (type == long.class || type == Long.class) {
            return json.getLong(name);
        } else if (type == boolean.class || type == Boolean.class) {
            return json.getBoolean(name);
        } else if (type == float.class || type == Float.class) {
            return (float) json.getDouble(name);
        } else if (type == double.class || type == Double.class) {
            return json.getDouble(name);
        } else if (type.isEnum()) {
            // The name must match a constant exactly; otherwise valueOf throws
            // IllegalArgumentException, which is wrapped at 302.
            return Enum.valueOf((Class<Enum>) type, json.getString(name));
        }
        // Every other type is read as a nested object, and the class it names, not the field's
        // type, decides the result.
        return fromJson(json.getJSONObject(name));
    }

    private static boolean isConfigField(Field field) {
        // A static field is skipped even when annotated.
        return field.isAnnotationPresent(ConfigField.class) && !Modifier.isStatic(field.getModifiers());
    }

    private static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static JSONException jsonException(String message, Exception cause) {
        // The message carries the cause's text, and initCause keeps its stack trace.
        JSONException exception = new JSONException(message + ": " + cause);
        exception.initCause(cause);
        return exception;
    }
}

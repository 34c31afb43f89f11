package app.serial;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

/**
 * Turns src into a JsonElement; typeOfSrc and context come from the caller.
 */
public interface ValueSerializer<T> {
  JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}

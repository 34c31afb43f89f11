package app.serial;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Builds an adapter for the given type using the supplied Gson.
 */
public interface TypeAdapterFactory {
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}

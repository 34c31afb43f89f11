package app.serial;

import app.reflect.TypeInfo;

/**
 * Builds an adapter for the given type using the supplied Config.
 */
public interface TypeAdapterFactory {
  <T> TypeAdapter<T> create(Config gson, TypeInfo<T> type);
}

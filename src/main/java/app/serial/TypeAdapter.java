package app.serial;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public abstract class TypeAdapter<T> {
  /**
   * Writes one JSON value (an array, object, string, number, boolean or null) for {@code value}.
   *
   * @param value the Java object to write. May be null.
   */
  public abstract void write(JsonWriter out, T value) throws IOException;

  /**
   * Converts {@code value} to a JSON document and writes it to {@code out}.
   *
   * @param out the stream to write the JSON document to.
   * @param value the Java object to write. May be null.
   */
  public final void toJson(final Writer out, final T value) throws IOException {
    // A new JsonWriter is built on each call. The caller still owns out.
    final JsonWriter writer = new JsonWriter(out);
    write(writer, value);
  }

  /**
   * Returns a TypeAdapter instance that uses this type adapter for handling null values: It
   * writes a JSON literal {@code null} value for a null source, and a null object for a JSON null.
   */
  public final TypeAdapter<T> nullSafe() {
    // Null handling happens in this wrapper, so the wrapped adapter never sees a null value on
    // write.
    return new TypeAdapter<T>() {
      @Override
      public void write(final JsonWriter out, final T value) throws IOException {
        if (value == null) {
          out.nullValue();
        } else {
          // TypeAdapter.this refers to the outer adapter, not to this anonymous wrapper.
          TypeAdapter.this.write(out, value);
        }
      }
      @Override
      public T read(final JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          // Consumes the null token so the reader moves past it before returning.
          reader.skipValue();
          return null;
        }
        return TypeAdapter.this.read(reader);
      }

    };
  }

  /**
   * Parses the JSON document by reading it from {@code in} using this type adapter.
   */
  public final T fromJson(final Reader in) throws IOException {
    final JsonReader reader = new JsonReader(in);
    return read(reader);
  }

  /**
   * Converts {@code value} to a JSON tree.
   */
  public final JsonElement toJsonTree(final T value) {
    // Tree writing declares IOException, so it is rethrown unchecked as JsonIOException.
    try {
      final JsonTreeWriter jsonWriter = new JsonTreeWriter();
      write(jsonWriter, value);
      return jsonWriter.get();
    } catch (final IOException e) {
      throw new JsonIOException(e);
    }
  }

  /**
   * Converts the JSON tree {@code json} to a Java object.
   */
  public final T fromJsonTree(final JsonElement json) {
    try {
      // Reads the tree through the same read method that stream parsing uses.
      final JsonReader jsonReader = new JsonTreeReader(json);
      return read(jsonReader);
    } catch (final IOException e) {
      throw new JsonIOException(e);
    }
  }

  /**
   * Reads one JSON value from {@code in} and converts it to a Java object.
   */
  public abstract T read(JsonReader in) throws IOException;

  /**
   * Converts {@code object} to a JSON string.
   */
  public final String toJson(final T object) {
    // The adapter's write may still throw IOException. Here it becomes an AssertionError rather
    // than a JsonIOException.
    final StringWriter stringWriter = new StringWriter();
    try {
      toJson(stringWriter, object);
    } catch (final IOException e) {
      throw new AssertionError(e);
    }
    return stringWriter.toString();
  }

  /**
   * Converts the JSON document in {@code json} to a Java object.
   */
  public final T fromJson(String json) throws IOException {
    // Unlike toJson(T), this overload still declares IOException to its callers.
    return fromJson(new StringReader(json));
  }
}

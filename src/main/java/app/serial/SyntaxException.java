package app.serial;

import com.google.gson.JsonParseException;

/**
 * Adds no state; each constructor passes its arguments straight to JsonParseException.
 */
public final class SyntaxException extends JsonParseException {
  public SyntaxException(String message) {
    super(message);
  }

  public SyntaxException(String message, Throwable cause) {
    super(message, cause);
  }

  public SyntaxException(Throwable cause) {
    super(cause);
  }
}

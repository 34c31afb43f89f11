package app.serial;

/**
 * Adds no state; each constructor passes its arguments straight to ParseException.
 */
public final class SyntaxException extends ParseException {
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

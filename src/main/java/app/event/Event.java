package app.event;

/**
 * An event: an optional code, a payload and a priority.
 */
public abstract class Event<T> {
  /**
   * Boxed, so null means the event has no code.
   */
  public abstract Integer getCode();

  public abstract T getPayload();

  public abstract Priority getPriority();
}

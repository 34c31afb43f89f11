package app.event;

/**
 * Delivery priority of an {@link Event}.
 */
public enum Priority {
  /**
   * Declaration order does not follow priority: DEFAULT precedes VERY_LOW and HIGHEST.
   */
  DEFAULT,
  VERY_LOW,
  HIGHEST
}

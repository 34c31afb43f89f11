package app.tasks;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Deprecated holder of listener interfaces.
 */
@Deprecated
public abstract class ResultTracking {
  /** Weakly held set; not read anywhere in this class. */
  private static final Set trackedResults =
      Collections.newSetFromMap(new WeakHashMap<>());

  /** Deprecated listener type. */
  @Deprecated
  public interface ResultListener extends app.api.BaseResultListener {}

  /** Deprecated listener type. */
  @Deprecated
  public interface StatusListener extends app.api.BaseStatusListener {}
}

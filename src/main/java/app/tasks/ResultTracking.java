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
  public interface ConnectionCallbacks extends com.google.android.gms.common.api.internal.ConnectionCallbacks {}

  /** Deprecated listener type. */
  @Deprecated
  public interface OnConnectionFailedListener extends com.google.android.gms.common.api.internal.OnConnectionFailedListener {}
}

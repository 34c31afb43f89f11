package app.tasks;

import com.google.android.gms.common.api.Status;

/**
 * Base type for results that carry a {@link Status}.
 */
public interface Result {

  /** Returns the status of this result. */
  Status getStatus();

}

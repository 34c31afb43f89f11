package app.tasks;

import com.google.android.gms.common.api.Status;

/**
 * A result of type R that is delivered later.
 */
abstract public class PendingResult<R extends Result> {

  /** Callback that receives a status. */
  public interface StatusListener {

    /**
     * Called with the status.
     *
     * @param status Status of the operation.
     */
    void onComplete(Status status);
  }

}
